/*
 * Shows a network error screen whose retry button just closes it. Both opening and closing turn
 * off the window transition animation by passing zero resources to overridePendingTransition.
 */
package com.quavalio.powerapp.softener;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * 네트워크 에러 안내 화면.
 */
public class NetworkErrorActivity extends Activity {
	
    /**
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
    	super.finish();
    	
    	overridePendingTransition(0,0);
    }

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
        overridePendingTransition(0,0);
	    
	    setContentView(R.layout.activity_networkerror);
	    
	    Button btnRetry = (Button)findViewById(R.id.activityNetworkError_btnRetry);
	    btnRetry.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        // Retry makes no network request. It only finishes this activity and returns to
		        // the screen below it.
		        finish();
		    }
	    });
    }
}
