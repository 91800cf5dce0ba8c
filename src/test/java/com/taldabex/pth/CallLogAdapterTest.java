/*
 * Checks the duration text of a recents row for each case. Each case builds a one-call
 * CallLogAdapter and reads the row's call-type view.
 */
package com.taldabex.pth;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.taldabex.pth.model.CallRecord;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CallLogAdapterTest extends AppHarness {

	// Rule: the call duration shown in a recents row (seconds, minutes, hours; empty, null and negative as 0)
	@Test
	public void durationText() {
		// start() is not called here, so the static preferences field is filled straight from the
		// stored file.
		MainActivity.preferences = storedPrefs();
		// Example: 3725 seconds is 1 hour (3600) plus 2 min (120) plus 5 sec, and every unit, the
		// last included, ends with a space.
		String[][] cases = {{"45", "45 sec "}, {"60", "1 min 0 sec "}, {"125", "2 min 5 sec "}, {"3600", "1 hour 0 min 0 sec "},
				{"3725", "1 hour 2 min 5 sec "}, {"", "0 sec "}, {null, "0 sec "}, {"-7", "0 sec "}};
		for (String[] c : cases) {
			CallRecord call = new CallRecord();
			call.setDuration(c[0]);
			call.setCallDate(new Date(0));
			TextView text = (TextView) new CallLogAdapter(Collections.singletonList(call), RuntimeEnvironment.getApplication())
					.getView(0, null, null).findViewById(R.id.callType_call_log);
			// The input is the assertion message, so a failure names its case; a null input shows
			// as "null".
			assertEquals(c[0], c[1], text.getText().toString());
		}
	}
}
