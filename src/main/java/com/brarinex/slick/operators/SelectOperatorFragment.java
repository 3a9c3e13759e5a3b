/*
 * Lets the user pick an operator from a list passed in the fragment arguments, narrowed by a
 * case-insensitive name prefix typed in a SearchView. filteredOperators is the list the
 * OperatorAdapter shows, and filterOperators rebuilds it in place with a fixed "Any" entry (id
 * "-1") first, then the matches. Picking a row returns the operator plus the service id and name
 * from the arguments to the host activity as RESULT_OK extras, then finishes it.
 */
package com.brarinex.slick.operators;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.brarinex.slick.Operator;
import com.brarinex.slick.R;
import com.brarinex.slick.common.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class SelectOperatorFragment extends BaseFragment implements OperatorSelectedListener {

    private SearchView searchView;
    private ListView resultsList;
    private OperatorAdapter adapter = null;
    private List<Operator> operators = new ArrayList<Operator>();
    private List<Operator> filteredOperators = new ArrayList<Operator>();
    private Operator anyOperator = new Operator();

    private String serviceId = "";
    private String serviceName = "";

    /**
     * An empty term matches every name. Otherwise both strings are upper-cased and the name must
     * start with the term, so "jo" matches "John" but not "Mojo".
     */
    private boolean matchesPrefix(String searchTerm, String name) {
        if (searchTerm.length() == 0) {
            return true;
        }
        searchTerm = searchTerm.toUpperCase();
        name = name.toUpperCase();
        if (name.indexOf(searchTerm) == 0) {
            return true;
        }
        return false;
    }

    private void filterOperators() {
        // The list is cleared and refilled rather than replaced because the adapter holds this
        // exact object.
        filteredOperators.clear();
        // "Any" is always the first row, even when no name matches.
        filteredOperators.add(anyOperator);
        for (Operator operator: operators) {
            if (matchesPrefix(searchView.getQuery().toString(), operator.operatorName)) {
                filteredOperators.add(operator);
            }
        }
        // Needs adapter and searchView, so this may only run after onCreateView has assigned them.
        // It runs at the end of onCreateView and on each query change or submit.
        adapter.notifyDataSetChanged();
    }

    public void onOperatorSelected (Operator operator) {
        Intent intent = new Intent();
        intent.putExtra("selectedOperatorID", operator.operatorId);
        intent.putExtra("selectedOperatorName", operator.operatorName);
        intent.putExtra("selectedServiceID", serviceId);
        intent.putExtra("selectedServiceName", serviceName);
        getActivity().setResult(android.app.Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.select_operator_for_service_fragment, container, false);
        getActivity().setTitle("Select Operator");

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Reads the operator list under the "operators" key; setOperators copies it into the
            // operators field.
            ArrayList<Operator> list= bundle.getParcelableArrayList("operators");
            setOperators(list);
            // A missing key makes these null in place of the empty-string defaults, and null is
            // then what onOperatorSelected puts in the result.
            serviceId = bundle.getString("selectedServiceID");
            serviceName = bundle.getString("selectedServiceName");
        }

        resultsList = rootView.findViewById(R.id.operator_search_results_list);
        // The adapter shares filteredOperators, so filterOperators changes what it shows.
        adapter = new OperatorAdapter(getContext(), R.layout.select_operator_for_service_cell, filteredOperators);
        adapter.setOperatorSelectedListener(this);
        resultsList.setAdapter(adapter);

        searchView = rootView.findViewById(R.id.operator_search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                filterOperators();
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                filterOperators();
                return false;
            }
        });
        searchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the SearchView's own touch handling does
                // not run; focusing is left to focusSearchView.
                focusSearchView(searchView);
                return true;
            }
        });

        // Set before the first filterOperators call so the "Any" row has its label when first
        // shown. The row holds anyOperator itself, so these values are what a pick of "Any"
        // returns.
        anyOperator.operatorId = "-1";
        anyOperator.operatorName = "Any";

        filterOperators();

        return rootView;
    }

    /**
     * Copies into the existing list rather than replacing it, so the field keeps the same object.
     */
    public void setOperators(ArrayList<Operator> list) {
        operators.clear();
        operators.addAll(list);
    }
}
