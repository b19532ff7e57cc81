package com.torbevio;

import android.app.Activity;

// TODO: skeleton, completed by its issue.
public class BeaconsDisplay extends Activity {
}
