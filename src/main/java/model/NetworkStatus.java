package model;

/**
 * Which radios are on: airplane mode, Wi-Fi and mobile data.
 */
public class NetworkStatus {
    public boolean airplane;
    public boolean wifi;
    public boolean mobile;

    public NetworkStatus() {
    }

    public void set(boolean wifi, boolean mobile, boolean airplane) {
        this.wifi = wifi;
        this.mobile = mobile;
        this.airplane = airplane;
    }
}
