/*
 * Base for activities that share a toolbar: both onCreate overloads first call the subclass's
 * setLayout, then wire the toolbar from that layout. setLayout must set a content view containing
 * the toolbar and gradient-shadow views, or the lookups in configureToolbar find nothing.
 */
package bg.renlalio.android.namedays.ui;

import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import bg.renlalio.android.namedays.R;

public abstract class ToolbarActivityBase extends AppCompatActivity {

    protected abstract void setLayout();

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        setLayout();
        configureToolbar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout();
        configureToolbar();
    }

    private void configureToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // CalendarActivity keeps its default navigation icon; every other subclass gets a back
        // arrow, though the up affordance is enabled for all.
        boolean isChildActivity = !(this instanceof  CalendarActivity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if(isChildActivity) {
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        }
        // From Lollipop on, the drawn gradient view is hidden and the toolbar's own elevation of 4
        // pixels casts the shadow instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	//Hide the gradient shadow behind the toolbar on Lollipop
            findViewById(R.id.gradientShadow).setVisibility(View.GONE);

            //Use toolbar elevation instead of the gradient shadow
            toolbar.setElevation(4);
        }
    }

}
