package csir.cmore.csaw.wizard.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import csir.cmore.csaw.R;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.support.ISO8601;

import java.util.Calendar;

/**
 * Tag Field with date and time type
 */
public class TagFieldDateTimeFragment extends BaseWizardFragment {

    private final Calendar mCalendar = Calendar.getInstance();
    private TextView mDate, mTime;

    public static TagFieldDateTimeFragment newInstance(String title, TagField tagField) {
        TagFieldDateTimeFragment fragment = new TagFieldDateTimeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_ICON_URL, tagField.getPicUrl());
        args.putLong(ARG_TAG_FIELD_ID, tagField.getId());
        fragment.setArguments(args);
        return fragment;
    }

    public TagFieldDateTimeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_tag_field_date_time, container, false);
            ((TextView) mView.findViewById(R.id.prompt)).setText(getTitle());
            mDate = (TextView) mView.findViewById(R.id.add_date);
            mTime = (TextView) mView.findViewById(R.id.add_time);
            showValue();
            mDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            mCalendar.set(year, monthOfYear, dayOfMonth);
                            showValue();
                        }
                    }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                            mCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            });
            mTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            mCalendar.set(Calendar.MINUTE, minute);
                            showValue();
                        }
                    }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE),
                            DateFormat.is24HourFormat(getActivity())).show();
                }
            });
        }
        mListener.hideKeyboard();
        tag_field = true;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void showValue() {
        mDate.setText(mCalendar.get(Calendar.YEAR) + "-" + (mCalendar.get(Calendar.MONTH) + 1) + "-"
                + mCalendar.get(Calendar.DAY_OF_MONTH));
        mTime.setText(String.format("%02d:%02d", mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE)));
    }

    @Override
    public String getValue() {
        return ISO8601.fromCalendar(mCalendar);
    }
}
