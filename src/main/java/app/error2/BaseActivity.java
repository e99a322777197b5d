/*
 * Activity base that hands itself to the shared DataLoader before AppCompat's own onCreate runs,
 * and keeps a reference to itself in hostActivity.
 */
package app.error2;

import android.os.Bundle;

import app.data.DataLoader;

public class BaseActivity extends androidx.appcompat.app.AppCompatActivity
{
    private androidx.appcompat.app.AppCompatActivity hostActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            DataLoader.Companion.getInstance().init(this);

            super.onCreate(savedInstanceState);
        } catch (LinearComponent first) {
        }
    }

// Init block(s)
    {
        hostActivity = this;
    }
}
