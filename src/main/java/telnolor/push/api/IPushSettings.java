package telnolor.push.api;

public interface IPushSettings {

	/** A device registered for push: its token and, for VoIP, its second token. */
	interface IDevice {

		String getDeviceId();

		String getDeviceSecondId();
	}
}
