/*
 * Shows the about screen with the app name plus version, and an email and message form that posts
 * feedback to a web endpoint. sendMessage checks that both fields are filled and starts
 * SendMessageTask, which sends the two values as a JSON body off the main thread. The task reads a
 * JSON reply whose boolean "result" decides the toast shown, and clears the form only on success.
 */
package de.brarovo.Kochbuch.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class About extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		KochbuchApplication app = (KochbuchApplication) getApplication();
		TextView v = findViewById(R.id.title);
		v.setText(getText(R.string.app_name) + " " + app.versionName);
		v = findViewById(R.id.licenses);
		v.setText("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Button button = findViewById(R.id.sendNachricht);
		emailField = findViewById(R.id.txtEmail);
		messageField = findViewById(R.id.txtNachricht);
		button.setOnClickListener(this::sendMessage);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private EditText emailField;
	private EditText messageField;

	/**
	 * Runs the HTTP exchange on a background thread; onPostExecute then runs on the UI thread,
	 * where touching the fields and showing toasts is allowed.
	 */
	private class SendMessageTask extends AsyncTask<String, Object, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// Expects exactly email then message, in the order sendMessage passes them.
			if (params.length != 2)
				return false;

			URL url;
			try {
				url = new URL("https://www.recipe-maker.example/en/json/impressum");
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
				return false;
			}
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoOutput(true);
				// Connecting may take at most 2 seconds and each read 10 seconds; a timeout raises
				// IOException and ends in false.
				connection.setConnectTimeout(2000);
				connection.setReadTimeout(10000);
				JSONObject object = new JSONObject();
				object.put("email", params[0]);
				object.put("nachricht", params[1]);
				OutputStream output = connection.getOutputStream();
				output.write(object.toString().getBytes("UTF-8"));
				BufferedReader reader =
						new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line;
				StringBuilder result = new StringBuilder();
				// Response lines are joined without separators, which is enough for parsing a JSON
				// object.
				while ((line = reader.readLine()) != null) {
					result.append(line);
				}
				reader.close();
				object = new JSONObject(result.toString());
				// A reply without a boolean "result" throws JSONException and is treated as
				// failure, like any network error.
				return object.getBoolean("result");
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (JSONException ex) {
				ex.printStackTrace();
			} finally {
				// Runs on success and failure alike, so the connection is released before any
				// return.
				if (connection != null)
					connection.disconnect();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Toast.makeText(About.this,
						"We have received your message, thank you very much!", Toast.LENGTH_LONG).show();
				emailField.setText("");
				messageField.setText("");
			} else {
				Toast.makeText(About.this,
						"There was a problem transmitting your message, please retry later!",
						Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
	}

	private void sendMessage(View v) {
		// Both fields must be non-empty; otherwise nothing is sent.
		if (emailField.getText().length() == 0 || messageField.getText().length() == 0) {
			Toast.makeText(this, "Please enter a message", Toast.LENGTH_LONG).show();
			return;
		}
		new SendMessageTask().execute(emailField.getText().toString(), messageField.getText().toString());
	}
}
