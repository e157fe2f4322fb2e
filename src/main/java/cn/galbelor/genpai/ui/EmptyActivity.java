/*
 * Blank placeholder screen that only shows activity_empty; MainActivity uses it as the middle
 * tab's content.
 */
package cn.galbelor.genpai.ui;

import android.app.Activity;
import android.os.Bundle;

import cn.galbelor.genpai.R;

public class EmptyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_empty);
    }

}
