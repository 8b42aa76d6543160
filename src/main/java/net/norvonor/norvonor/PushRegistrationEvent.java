/*
 * Bundles four strings (app name, device id, token and platform), which the constructor takes in
 * that order and stores as public fields.
 */
package net.norvonor.norvonor;

public class PushRegistrationEvent {
  public String appname;
  public String device_id;
  public String token;
  public String platform;

  public PushRegistrationEvent(String appname, String device_id, String token, String platform) {
    this.appname = appname;
    this.device_id = device_id;
    this.token = token;
    this.platform = platform;
  }
}
