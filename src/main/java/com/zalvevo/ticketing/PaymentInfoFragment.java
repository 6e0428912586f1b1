package com.zalvevo.ticketing;

import android.os.Bundle;
import android.widget.EditText;

import com.zalvevo.android.R;
import com.zalvevo.base.BaseFragment;

/**
 * The payment-details step of ticketing: the card number in four groups, expiry, CVV and the
 * contact email and phone. TicketingActivity reads and checks the fields. The activity keeps one
 * instance, and the fields' view state is restored when the step is shown again, so typed details
 * survive stepping back.
 */
public class PaymentInfoFragment extends BaseFragment {

    EditText edtCard1, edtCard2, edtCard3, edtCard4;
    EditText edtMonth, edtYear, edtCVV;
    EditText edtEmail, edtPhone;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_payment_info;
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        edtCard1 = (EditText) mainView.findViewById(R.id.edtCard1);
        edtCard2 = (EditText) mainView.findViewById(R.id.edtCard2);
        edtCard3 = (EditText) mainView.findViewById(R.id.edtCard3);
        edtCard4 = (EditText) mainView.findViewById(R.id.edtCard4);
        edtMonth = (EditText) mainView.findViewById(R.id.edtMonth);
        edtYear = (EditText) mainView.findViewById(R.id.edtYear);
        edtCVV = (EditText) mainView.findViewById(R.id.edtCVV);
        edtEmail = (EditText) mainView.findViewById(R.id.edtEmail);
        edtPhone = (EditText) mainView.findViewById(R.id.edtPhone);
    }
}
