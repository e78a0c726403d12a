/*
 * Static one-line wrappers that forward to Android framework and RecyclerView APIs for
 * accessibility, input methods and window insets; no state is kept.
 */
package androidx.transition;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

public final class ApiModelHelper {
    public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(Map mapping) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(mapping);
    }

    public static void setContentMimeTypes(EditorInfo editorInfo, String[] mimeTypes) {
        // Stores the caller's array reference, so later edits to that array show through the
        // EditorInfo.
        editorInfo.contentMimeTypes = mimeTypes;
    }

    public static void saveStyleableAttributeData(RecyclerView recyclerView, Context context, int[] styleable, AttributeSet attrs, TypedArray array, int defStyleAttr, int defStyleRes) {
        // Forwards every argument unchanged and does not recycle the TypedArray.
        recyclerView.saveAttributeDataForStyleable(context, styleable, attrs, array, defStyleAttr, defStyleRes);
    }

    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder newWindowInsetsBuilderFrom(WindowInsets insets) {
        // The builder starts from the given insets' values.
        return new WindowInsets.Builder(insets);
    }

    public static WindowInsetsController.OnControllableInsetsChangedListener asControllableInsetsChangedListener(Object object) {
        // Null passes through; an object that does not implement the listener interface throws
        // ClassCastException here rather than at first use.
        return (WindowInsetsController.OnControllableInsetsChangedListener) object;
    }
}
