// Stand-in for the Android Game Development Kit's GameActivity (the host of the absent C++
// engine's surface and input): a plain AppCompat activity, so the project's activity runs its own
// lifecycle under Robolectric. The engine library itself is loaded by ShakerGameActivity.
package com.google.androidgamesdk;

import androidx.appcompat.app.AppCompatActivity;

public class GameActivity extends AppCompatActivity {
}
