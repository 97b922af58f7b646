/*
 * Tests the OrderPills broadcast receiver through Robolectric's shadowed SmsManager. Each test
 * clears the last sent message, broadcasts an explicit intent carrying the given extras, and
 * drains the main looper so the receiver runs. It then reads back the last text SMS. With a role,
 * the text must be the fixed prefix followed by lowercase hex that EncryptRole.decrypt turns back
 * into the role. Without a role, nothing may be sent.
 */
package nl.daldalin.pillmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class OrderPillsTest {

    private static final String PREFIX = "Make new order for: alice with role : ";

    private ShadowSmsManager.TextSmsParams order(Intent extras) {
        // Clearing first means a null result shows that this broadcast sent nothing, rather than a
        // message left by an earlier one.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, OrderPills.class).putExtras(extras));
        // sendBroadcast only queues delivery, so idling runs the receiver before the result is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void orderSendsTheEncryptedRoleToOrderPills() throws Exception {
        ShadowSmsManager.TextSmsParams sms = order(new Intent().putExtra("username", "alice").putExtra("role", "pharmacist"));
        assertEquals("#orderpills", sms.getDestinationAddress());
        assertEquals(PREFIX, sms.getText().substring(0, PREFIX.length()));
        String encrypted = sms.getText().substring(PREFIX.length());
        assertTrue(encrypted.matches("[0-9a-f]+"));
        assertEquals("pharmacist", EncryptRole.decrypt(encrypted));
    }

    @Test
    public void orderWithoutRoleSendsNothing() {
        assertNull(order(new Intent().putExtra("username", "alice")));
    }
}
