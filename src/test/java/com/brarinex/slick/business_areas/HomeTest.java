package com.brarinex.slick.business_areas;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarinex.slick.R;
import com.brarinex.slick.SlickTestCase;
import com.brarinex.slick.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class HomeTest extends SlickTestCase {

    static List<String> texts(ListAdapter adapter, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView text = adapter.getView(i, null, null).findViewById(textId);
            if (text != null && text.getText().length() > 0) texts.add(text.getText().toString());
        }
        return texts;
    }

    @Test
    public void startOpensTheFourAreasAndTheLoggedOutMenu() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        BusinessAreaChoiceActivity home = follow(splash);
        waitUntil(() -> true);

        GridView areas = home.findViewById(R.id.business_areas_grid);
        assertEquals(List.of("Hair Salon", "Beauty Salon", "Nail Salon", "Day Spa"), texts(areas.getAdapter(), R.id.business_area_title));
        ListView menu = home.findViewById(R.id.lstMenu);
        assertEquals(List.of("Sign in", "About"), texts(menu.getAdapter(), R.id.txtMenuItem));
    }
}
