/*
 * Handles a tap in the operator dialog. itemPos indexes operatorNames, the same array shown as the
 * dialog rows, so operatorNames[itemPos] is the tapped description. It puts a description into the
 * operator field and stores that row's recharge code in the static
 * DTHRechargeActivity.selectedOperator, which the recharge request later sends.
 */
package com.prirara.zeo.ui.recharge;

import android.content.DialogInterface;

// Shows the chosen operator's name and remembers its recharge code.
final class DTHRechargeActivityOperatorSelectListener implements DialogInterface.OnClickListener {
    
    /**
     * Its operatorMap and operatorInput are read and written directly.
     */
    final DTHRechargeActivity activity;
    /**
     * Descriptions in dialog-row order.
     */
    final String[] operatorNames;
    
        DTHRechargeActivityOperatorSelectListener(DTHRechargeActivity activity, String[] operatorNames) {
            this.activity = activity;
            this.operatorNames = operatorNames;
        }
    
    @Override
public void onClick(DialogInterface dialog, int itemPos) {

    // The field shows the first key with the tapped row's code, not always the tapped row.
    // Example: with {"A"->"7", "B"->"7"}, tapping "B" shows "A", while the stored code is "7"
    // either way.
    String myKey = (String) DTHRechargeActivity.findKeyByValue(activity.operatorMap, activity.operatorMap.get(operatorNames[itemPos]));    //retrieve key from value
    activity.operatorInput.setText(myKey.trim());
    DTHRechargeActivity.selectedOperator = activity.operatorMap.get(operatorNames[itemPos]);
    
}
}
