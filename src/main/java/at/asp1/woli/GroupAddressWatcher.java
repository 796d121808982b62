/*
 * Checks a text field after each edit. Input that begins with "::", or with "//" when allowUDP is
 * set, switches the field to plain text input. Any other input switches it to the date-time input
 * class and is parsed as a Calimero GroupAddress. Non-empty text that fails to parse gets an
 * error.
 */
package at.asp1.woli;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.TextView;

import tuwien.auto.calimero.GroupAddress;
import tuwien.auto.calimero.exception.KNXFormatException;

class GroupAddressWatcher implements TextWatcher {
	
	private final TextView textView;
	private final boolean allowUDP;


	GroupAddressWatcher(TextView textView, boolean allowUDP) {
	    this.textView = textView;
	    this.allowUDP = allowUDP;

	}
	
	  @Override
	  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	  }

	  @Override
	  public void onTextChanged(CharSequence s, int start, int before, int count) {
	  }

	  @Override
	  public void afterTextChanged(Editable s) {
		  String GA = String.valueOf(textView.getText());


          // With allowUDP false, input beginning with "//" takes the group-address path and is
          // flagged if it does not parse.
          if((allowUDP && GA.startsWith("//")) || GA.startsWith("::") ){
		    // non-group-address input: allow free text
			  textView.setInputType(InputType.TYPE_CLASS_TEXT);

		  }
		  else{
	    textView.setInputType(InputType.TYPE_CLASS_DATETIME);
	        try {
				new GroupAddress(GA);
			} catch (KNXFormatException e) {
				if(!GA.isEmpty()){
					textView.setError("not a valid GroupAddress");
				}

			}
		  }
	  }

}
