package com.teltano.sugar;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.union.game.R;

// Started instead of the game when its native libraries did not load: asks the player to reinstall.
public class AppDamageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.app_damaged);
        setContentView(message);
    }
}
