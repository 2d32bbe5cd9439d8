// Stand-in for AppLovin's mediation adapter (not served here): the class that names its extras.
package com.applovin.mediation;

public class ApplovinAdapter {
}
