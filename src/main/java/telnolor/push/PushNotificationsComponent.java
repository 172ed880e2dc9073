package telnolor.push;

/**
 * The server's push notifications component: named as the parent of the provider beans, which it
 * hands the notifications to.
 */
public class PushNotificationsComponent {
}
