/*
 * Callback that OperatorAdapter calls with the Operator of a clicked row; SelectOperatorFragment
 * implements it.
 */
package com.brarinex.slick.operators;

import com.brarinex.slick.Operator;

public interface OperatorSelectedListener {

    void onOperatorSelected(Operator operator);
}
