/*
 * Main menu screen. It inflates its layout, installs the toolbar as the action bar, and wires
 * three buttons. Each button starts one screen by an explicit Intent: the status check, the next
 * order, or the events. No extras are passed, and because the menu is never finished it stays
 * beneath the started screen.
 */
package nl.daldalin.pillmail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

public class DisplayMenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below. Otherwise they return null
        // and setting the click listeners throws.
        setContentView(R.layout.activity_display_menu);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final Button button1 = findViewById(R.id.checkStatusButton);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent1 = new Intent(DisplayMenuActivity.this, CheckStatusActivity.class);
                startActivity(intent1);
            }
        });

        final Button button2 = findViewById(R.id.nextOrderButton);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent2 = new Intent(DisplayMenuActivity.this, OrderActivity.class);
                startActivity(intent2);
            }
        });

        final Button button3 = findViewById(R.id.eventsButton);
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent3 = new Intent(DisplayMenuActivity.this, EventsActivity.class);
                startActivity(intent3);
            }
        });
    }

}
