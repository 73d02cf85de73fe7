/*
 * Abstract adapter that binds each contact to the shared select-files row layout with a fixed
 * contacts icon, a name, a number and a checkbox. Check state lives in the parallel checkedStates
 * list, indexed by position. A checkbox tap only reports the position through onItemChecked, and
 * the subclass decides how to update checkedStates and refresh.
 */
package com.zalvilor.android.airshare.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvilor.android.airshare.bean.ContactsInfo;
import com.zalvilor.android.hishare.R;

import java.util.ArrayList;
import java.util.List;

public abstract class ContactsSelectAdapter extends InflatingAdapter<ContactsInfo> {
  private List<Boolean> checkedStates;
  private List<ContactsInfo> contacts;

  /**
   * Null lists become empty ones for this class's fields. checkedStates needs an entry for every
   * contact position, or bindView throws.
   */
  public ContactsSelectAdapter(final Context context, List<ContactsInfo> contacts,
                               List<Boolean> checkedStates) {
    super(context, contacts, R.layout.select_files_list_item);
    if (contacts == null) {
      contacts = new ArrayList<ContactsInfo>();
    }
    if (checkedStates == null) {
      checkedStates = new ArrayList<Boolean>();
    }
    this.contacts = contacts;
    this.checkedStates = checkedStates;

  }

  @Override
  public void bindView(ViewHolder holder, ContactsInfo contact, final int position) {

    TextView title = holder.findView(R.id.select_files_item_document_name_tv);
    TextView size = holder.findView(R.id.select_files_item_document_size_tv);
    ImageView image = holder.findView(R.id.select_files_item_document_img);
    CheckBox box = holder.findView(R.id.select_files_item_document_select_cb);

    image.setImageResource(R.drawable.select_files_contacts);
    // The row's contact is re-read from this class's list at the same position, replacing the item
    // passed in.
    contact = contacts.get(position);
    // Throws IndexOutOfBoundsException if checkedStates is shorter than the contact list; a null
    // entry fails when it is unboxed.
    box.setChecked(checkedStates.get(position));
    if (contact != null) {
      String titleStr = contact.contactsName;
      // A null or empty name or number is shown as empty text.
      title.setText(TextUtils.isEmpty(titleStr) ? "" : titleStr);
      String sizeStr = contact.contactsNum;
      size.setText(TextUtils.isEmpty(sizeStr) ? "" : sizeStr);
    }

    // The listener is replaced on every bind so a recycled checkbox reports the position it now
    // shows.
    box.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        onItemChecked(position);
      }
    });
  }

  protected abstract void onItemChecked(int position);

}
