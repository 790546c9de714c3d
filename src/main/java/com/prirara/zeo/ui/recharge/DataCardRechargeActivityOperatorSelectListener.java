/*
 * Handles a tap in the data card operator dialog. itemPos indexes operatorNames, the array that
 * supplied the dialog rows, so operatorNames[itemPos] is the tapped description. It writes a
 * description into the operator field and the tapped row's recharge code into the static
 * DataCardRechargeActivity.selectedOperator, which the recharge request sends.
 */
package com.prirara.zeo.ui.recharge;

import android.content.DialogInterface;

// Shows the chosen operator's name and remembers its recharge code.
final class DataCardRechargeActivityOperatorSelectListener implements DialogInterface.OnClickListener {
    
    /**
     * Its operatorMap and operatorInput are accessed directly.
     */
    final DataCardRechargeActivity activity;
    /**
     * Descriptions in dialog-row order.
     */
    final String[] operatorNames;
    
        DataCardRechargeActivityOperatorSelectListener(DataCardRechargeActivity activity, String[] operatorNames) {
            this.activity = activity;
            this.operatorNames = operatorNames;
        }
    
    /**
     * The shown name is the first key holding the tapped row's code. Example: with {"A"->"5",
     * "B"->"5"}, tapping "B" displays "A", while the stored code is "5" either way.
     */
    public void onClick(DialogInterface dialog, int itemPos) {
    String myKey = (String) DataCardRechargeActivity.findKeyByValue(activity.operatorMap, activity.operatorMap.get(operatorNames[itemPos]));    //retrieve key from value
    activity.operatorInput.setText(myKey.trim());
    DataCardRechargeActivity.selectedOperator = activity.operatorMap.get(operatorNames[itemPos]);
}
}
