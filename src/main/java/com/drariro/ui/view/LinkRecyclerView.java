/*
 * Subclass of the miuix RecyclerView that adds no behaviour of its own. Its three constructors
 * pass their arguments straight to the matching parent constructors, for use from code or XML.
 */
package com.drariro.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import miuix.recyclerview.widget.RecyclerView;

public class LinkRecyclerView extends RecyclerView {
  public LinkRecyclerView(@NonNull Context context) {
    super(context);
  }

  public LinkRecyclerView(@NonNull Context context,
                          @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public LinkRecyclerView(@NonNull Context context,
                          @Nullable AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
}
