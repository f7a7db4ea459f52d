/*
 * Finishes itself as soon as it is created, so starting it only closes it at once.
 */
package ru.zenrenix.taxophone.view.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ExitActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
