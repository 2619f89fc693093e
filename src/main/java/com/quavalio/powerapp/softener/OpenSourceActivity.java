/*
 * Shows the open-source notices screen. It joins six string resources into one text view, with a
 * newline after each.
 */
package com.quavalio.powerapp.softener;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OpenSourceActivity extends Activity {
	
	private TextView sourceText;
  
  @Override
  protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
  
    setContentView(R.layout.opensource_activity);
    
    sourceText = (TextView)findViewById(R.id.source_text);
    // The order here is the display order. A new notice needs its own string resource added to
    // this concatenation.
    sourceText.setText(
        getString(R.string.open_sourceAUIL) +
        "\n" +
        getString(R.string.open_sourceGCM) +
        "\n" +
        getString(R.string.open_sourceJericho) +
        "\n" +
        getString(R.string.open_sourceSupport) +
        "\n" +
        getString(R.string.open_sourceCore) +
        "\n" +
        getString(R.string.open_sourceBottom) +
        "\n"
    );
  }
}
