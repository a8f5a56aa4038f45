/*
 * Holds no logic of its own: anything a click removes, hides or updates is decided wholly by
 * ThreadFragment.removeContact, so changes in behaviour belong there, not here.
 */
package ua.pp.formatbce.smsfilter.ui.fragments;

import android.view.View;

import org.apmem.tools.layouts.FlowLayout;

import ua.pp.formatbce.smsfilter.model.Contact;

/**
 * Click listener that keeps the values captured at creation. On click it passes them, plus the
 * clicked view, to ThreadFragment.removeContact.
 */
public final class RemoveContactClickListener implements View.OnClickListener {
   /**
    * All seven fields are final and set only in the constructor, with no null checks, so whatever
    * the caller passed reaches removeContact as it was.
    */
   private final ThreadFragment fragment;
   private final Contact.SingleNum contact;
   private final FlowLayout toLayout;
   private final View badge;
   private final View sendBtn;
   private final View replyLayout;
   private final View simSlot;

   public RemoveContactClickListener(ThreadFragment fragment, Contact.SingleNum contact, FlowLayout toLayout, View badge, View sendBtn, View replyLayout, View simSlot) {
      this.fragment = fragment;
      this.contact = contact;
      this.toLayout = toLayout;
      this.badge = badge;
      this.sendBtn = sendBtn;
      this.replyLayout = replyLayout;
      this.simSlot = simSlot;
   }

   @Override
   public final void onClick(View clicked) {
      // removeContact is static, so the fragment goes in as its first argument; the clicked view
      // is passed last, apart from the views captured at creation.
      ThreadFragment.removeContact(this.fragment, this.contact, this.toLayout, this.badge, this.sendBtn, this.replyLayout, this.simSlot, clicked);
   }
}
