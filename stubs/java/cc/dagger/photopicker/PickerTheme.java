// Small working replacement, written from the app's callers: the type of PhotoPicker.init's second argument
// (the app passes null; the picker stand-in has one plain look).
package cc.dagger.photopicker;

public class PickerTheme {
}
