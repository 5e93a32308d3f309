// Stand-in for the Baidu location SDK (not served by Maven Central): the members BU4G calls.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
