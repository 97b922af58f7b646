/*
 * Displays the events screen, whose OK button opens DisplayMenuActivity.
 */
package nl.daldalin.pillmail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

public class EventsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final Button button5 = findViewById(R.id.eventsOkButton);
        // Each click starts a new DisplayMenuActivity on top of this one rather than returning to
        // an existing one.
        button5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent5 = new Intent(EventsActivity.this, DisplayMenuActivity.class);
                startActivity(intent5);
            }
        });

    }

}
