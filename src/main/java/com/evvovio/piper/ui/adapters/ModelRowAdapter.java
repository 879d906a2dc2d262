/*
 * Shows a list of contacts as rows in the shared clickable row adapter, using each contact's name
 * as the row text.
 */
package com.evvovio.piper.ui.adapters;

import com.evvovio.piper.model.Contact;

import java.util.List;

public class ModelRowAdapter extends ClickableRowAdapter<Contact> {
    public ModelRowAdapter(List<Contact> items, RowClickListener<Contact> rowClickListener) {
        super(items, rowClickListener);
    }

    @Override
    protected String getRowText(Contact item) {
        return item.getName();
    }
}
