/*
 * Holds one app image entry read from a JSON object: the constructor copies name, uri, image and
 * timeStamp, and derives a screen density from the name's file suffix through
 * UiUtils.parseDensity.
 */
package appinfo;

import launcherutil.UiUtils;

import org.json.JSONObject;

public class AppInfo2 {

    private UiUtils.Density density;
    private String name;
    private String uri;
    private long timeStamp;
    private String image;

    public AppInfo2(JSONObject jsonObject) {
        this.name = jsonObject.optString("name");
        this.uri = jsonObject.optString("uri");
        // Unlike name and uri, which fall back to org.json's empty-string default, a missing image
        // stays null.
        this.image = jsonObject.optString("image", null);
        this.timeStamp = jsonObject.optLong("timeStamp");
        this.density = UiUtils.parseDensity(this.name);
    }

    public String getUri() {
        return this.uri;
    }

    public UiUtils.Density getDensity() {
        return density;
    }

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public String getName() {
        return this.name;
    }

    public String getImage() {
        return image;
    }

}
