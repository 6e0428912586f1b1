/* Stand-in for the ClickNumberPicker library, which no registry serves here. */
package pl.polak.clicknumberpicker;

/**
 * Told each time the value of a ClickNumberPickerView changes.
 */
public interface ClickNumberPickerListener {

    void onValueChange(float previousValue, float currentValue, PickerClickType pickerClickType);
}
