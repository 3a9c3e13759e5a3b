/*
 * Receives a location's services and operators as parcelable arrays and lists the service names. A
 * tap narrows the operators to those linked to that service, then opens
 * SelectOperatorForServiceActivity. Its own result is passed straight through: an OK result from
 * the operator screen is returned unchanged, and anything else leaves this list open for another
 * pick.
 */
package com.brarinex.slick.services;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brarinex.slick.ActionBarHelper;
import com.brarinex.slick.BaseDetailActivity;
import com.brarinex.slick.Operator;
import com.brarinex.slick.OperatorOption;
import com.brarinex.slick.R;
import com.brarinex.slick.OfferedService;
import com.brarinex.slick.operators.SelectOperatorForServiceActivity;

import java.util.ArrayList;

/**
 * Lists a location's services. Picking one goes on to choose its operator, and the pair is
 * returned to the location screen.
 */
public class AddServiceActivity extends BaseDetailActivity {

    private OfferedService[] services;
    private Operator[] operators;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppDetailsTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_service);

        ActionBarHelper.setupActionBarUp(getSupportActionBar(), getString(R.string.select_service_title), true);

        // Parcelable arrays come back typed as Parcelable[], so each item is cast
        Intent intent = getIntent();
        // Both extras must be present; a missing array fails when its length is read.
        Parcelable[] serviceItems = intent.getParcelableArrayExtra("locationServices");
        services = new OfferedService[serviceItems.length];
        for (int i = 0; i < serviceItems.length; i++)
            services[i] = (OfferedService) serviceItems[i];

        Parcelable[] operatorItems = intent.getParcelableArrayExtra("operators");
        operators = new Operator[operatorItems.length];
        for (int i = 0; i < operatorItems.length; i++)
            operators[i] = (Operator) operatorItems[i];

        // Names are built in the same order as services, so a list position indexes services
        // directly.
        String[] serviceNames = new String[services.length];
        for (int i = 0; i < services.length; i++)
            serviceNames[i] = services[i].serviceName;

        ListView lstServices = findViewById(R.id.lstServices);
        lstServices.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, serviceNames));
        lstServices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectOperator(services[position]);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers only the operators that have an option for this service.
     */
    public void selectOperator(OfferedService service) {
        ArrayList<Operator> serviceOperators = new ArrayList<Operator>();

        for (Operator operator : operators) {
            // Operators are kept in the location's order, not the option order: options [C, A]
            // against operators [A, B, C] give [A, C].
            for (OperatorOption option : service.operators) {
                // Matched with equals called on the option's operatorId, so that id must not be
                // null.
                if (option.operatorId.equals(operator.operatorId)) {
                    serviceOperators.add(operator);
                    // Stops at the first matching option, so an operator with several options for
                    // one service is added only once.
                    break;
                }
            }
        }

        Intent intent = new Intent(this, SelectOperatorForServiceActivity.class);
        intent.putParcelableArrayListExtra("operators", serviceOperators);
        intent.putExtra("selectedServiceID", service.serviceId);
        intent.putExtra("selectedServiceName", service.serviceName);
        // The request code is not checked on return, since this is the only activity started here
        // for a result.
        startActivityForResult(intent, 1);
    }

    /**
     * Hands the chosen service and operator on to the location screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK)
            return;

        // data is whatever the operator screen returned, so the keys the location screen reads are
        // set there, not here.
        setResult(RESULT_OK, data);
        finish();
    }
}
