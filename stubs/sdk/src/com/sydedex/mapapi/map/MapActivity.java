// Stand-in for the sydedex map SDK's MapActivity: the Activity that hosts a MapView.
package com.sydedex.mapapi.map;

import android.app.Activity;

public class MapActivity extends Activity {
}
