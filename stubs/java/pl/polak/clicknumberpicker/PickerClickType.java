/* Stand-in for the ClickNumberPicker library, which no registry serves here. */
package pl.polak.clicknumberpicker;

/**
 * Which control of a ClickNumberPickerView changed its value: minus (LEFT) or plus (RIGHT).
 */
public enum PickerClickType {
    NONE, LEFT, RIGHT
}
