/*
 * Receives a broadcast with a username and a role, encrypts the role with EncryptRole and sends an
 * order text by SMS to "#orderpills"; when the role is null, it sends nothing.
 */
package nl.daldalin.pillmail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

public class OrderPills extends BroadcastReceiver
{
	String usernameBase64ByteString;
	public static final String MYPREFS = "mySharedPreferences";


	@Override
	public void onReceive(Context context, Intent intent)
	{
		String usernameEnc = intent.getStringExtra("username");
		String role = intent.getStringExtra("role");
		if (role != null)
		{
			try
				{

					String encryptedRoleString = EncryptRole.encrypt(role);

					// A missing username extra is null, which string concatenation writes into the
					// body as "null".
					String smsBody = "Make new order for: " + usernameEnc + " with role : " + encryptedRoleString ;

					SmsManager sms = SmsManager.getDefault();

					// Send the order SMS to #orderpills
					sms.sendTextMessage("#orderpills", null, smsBody, null, null);

				}
			catch (Exception e)
				{
					// Any exception from encryption or sending is printed and dropped, so
					// onReceive still returns normally.
					e.printStackTrace();
				}
		}
		else
		{
			System.out.println("Role is null");
		}


	}

}
