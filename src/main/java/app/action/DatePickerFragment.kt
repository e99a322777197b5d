/*
 * Shows a date-picking dialog and reports the chosen year, month and day to a listener. Callers
 * set the picker type, starting date and listener through the setters before the dialog is built;
 * until then the fields hold today's date and the "default" type. The "default" type uses the
 * platform DatePickerDialog. Any other string is read as a pattern, and only the year, month and
 * day pickers whose tokens ("yyyy", "MM", "dd") it contains are shown. Whenever the month or year
 * changes, the day picker's maximum is recomputed, with pickerType deciding how many days are
 * allowed.
 */
package app.action

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.NumberPicker
import androidx.fragment.app.DialogFragment
import com.quaridor.scriveneroil.R
import java.util.Calendar
import java.util.GregorianCalendar

class DatePickerFragment : DialogFragment() {
    private val views: MutableMap<Int, View> = mutableMapOf()

    private var dateSetListener: DatePickerDialog.OnDateSetListener? = null
    private var year = 0
    private var month = 0
    private var day = 0
    private var pickerType = "default"
    private var maxYear = 0
    private var minYear = 0

    init {
        val c = Calendar.getInstance()
        year = c[Calendar.YEAR]
        month = c[Calendar.MONTH]
        day = c[Calendar.DAY_OF_MONTH]

        // The year range is fixed from the year at construction, Y-150 to Y+150, and does not move
        // when setYear later changes year.
        maxYear = year + 150
        minYear = year - 150
    }

    private fun getDaysInMonth(year: Int, month: Int): Int {
        // A field the pattern leaves out can take any value: 31 days with no month picker, and
        // Feb 29 with no year picker.
        if (!pickerType.contains("MM")) return 31
        if (!pickerType.contains("yyyy") && month == Calendar.FEBRUARY) return 29
        val calendar = GregorianCalendar()
        // Setting day 1 keeps the current day-of-month from rolling the calendar into the next
        // month. For example, February gives 28 in year 2023 and 29 in year 2024.
        calendar[year, month] = 1
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Any string other than "default" takes the custom branch, even one with none of the
        // tokens, which hides all three pickers.
        return if (pickerType.equals("default")) {
            val datePickerDialog: Dialog = DatePickerDialog(
                activity!!,
                android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                dateSetListener,
                year, month, day
            )
            datePickerDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            datePickerDialog
        } else {

            val contextThemeWrapper: Context = ContextThemeWrapper(
                activity,
                R.style.AlertDialogCustom
            )
            val dialogBuilder =
                AlertDialog.Builder(contextThemeWrapper)
            dialogBuilder.apply {
                val inflater = activity!!.layoutInflater
                val dialogView = inflater.inflate(R.layout.date_picker_dialog, null)

                val monthPicker = dialogView.findViewById<View>(R.id.picker_month) as NumberPicker
                val dayPicker = dialogView.findViewById<View>(R.id.picker_day) as NumberPicker
                val yearPicker = dialogView.findViewById<View>(R.id.picker_year) as NumberPicker

                // Only the pickers whose field appears in the picker type stay visible
                if (!pickerType.contains("MM")) monthPicker.visibility = View.GONE
                if (!pickerType.contains("dd")) dayPicker.visibility = View.GONE
                if (!pickerType.contains("yyyy")) yearPicker.visibility = View.GONE

                setView(dialogView)

                val months = activity?.resources?.getStringArray(R.array.months)

                // Values 0 to 11 follow Calendar.MONTH numbering, so the month field and the
                // listener's month argument share the same 0-based scale.
                monthPicker.minValue = 0
                monthPicker.maxValue = 11
                monthPicker.displayedValues = months
                monthPicker.value = month
                // Blocking descendant focus keeps the inner text field from taking focus, so
                // values change only through the wheel.
                monthPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

                // The new limit depends on both fields, which is why the month listener reads the
                // year picker and the year listener reads the month picker.
                monthPicker.setOnValueChangedListener { _, _, value ->
                    dayPicker.maxValue = getDaysInMonth(yearPicker.value, value)
                }

                dayPicker.minValue = 1
                dayPicker.maxValue = getDaysInMonth(year, month)

                // The starting day is clamped to the month length. For example, day 31 with month
                // 3 (April) under "dd/MM/yyyy" gives a maximum of 30, so the picker starts on 30.
                dayPicker.value = minOf(day, dayPicker.maxValue)
                dayPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

                yearPicker.minValue = minYear
                yearPicker.maxValue = maxYear
                yearPicker.value = year
                yearPicker.setOnValueChangedListener { _, _, value ->
                    dayPicker.maxValue = getDaysInMonth(value, monthPicker.value)
                }
                yearPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

                setPositiveButton(
                    R.string.ok,
                    DialogInterface.OnClickListener { _, _ ->
                        dateSetListener?.onDateSet(
                            null,
                            yearPicker.value,
                            monthPicker.value,
                            dayPicker.value
                        )
                    })

                setNegativeButton(
                    R.string.cancel,
                    DialogInterface.OnClickListener { _, _ ->
                        dialog?.cancel();
                    })
            }


            dialogBuilder.create()
        }
    }

    /**
     * Each setter only stores its value, which takes effect the next time onCreateDialog builds
     * the dialog, so call them before showing it.
     */
    fun setDay(value: Int) = try {
        day = value
    } catch (e: DatePickerException) {
    }

    fun setOnDateSetListener(listener: DatePickerDialog.OnDateSetListener) = try {
        dateSetListener = listener
    } catch (e: DatePickerException) {
    }

    fun setMonth(value: Int) = try {
        month = value
    } catch (e: DatePickerException) {
    }

    fun setPickerType(value: String) = try {
        pickerType = value
    } catch (e: DatePickerException) {
    }

    fun setYear(value: Int) = try {
        year = value
    } catch (e: DatePickerException) {
    }

    fun clearViews() = try {
        views.clear()
    } catch (e: DatePickerException) {
    }

    override fun onDestroyView() = try {
        super.onDestroyView()
        clearViews()
    } catch (e: DatePickerException) {
    }
}
