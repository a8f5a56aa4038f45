package ua.pp.formatbce.smsfilter.ui.fragments;

import android.view.View;

import org.apmem.tools.layouts.FlowLayout;

import ua.pp.formatbce.smsfilter.model.Contact;

/**
 * Click listener that keeps the values captured at creation. On click it passes them, plus the
 * clicked view, to ThreadFragment._lambda$addContact$14.
 */
public final class _$$Lambda$ThreadFragment$JQ_E0CrJDol1FILkyTeJetH6JMI implements View.OnClickListener {
   private final ThreadFragment fragment;
   private final Contact.SingleNum singleNum;
   private final FlowLayout flowLayout;
   private final View firstView;
   private final View secondView;
   private final View thirdView;
   private final View fourthView;

   public _$$Lambda$ThreadFragment$JQ_E0CrJDol1FILkyTeJetH6JMI(ThreadFragment fragment, Contact.SingleNum singleNum, FlowLayout flowLayout, View firstView, View secondView, View thirdView, View fourthView) {
      this.fragment = fragment;
      this.singleNum = singleNum;
      this.flowLayout = flowLayout;
      this.firstView = firstView;
      this.secondView = secondView;
      this.thirdView = thirdView;
      this.fourthView = fourthView;
   }

   @Override
   public final void onClick(View clicked) {
      // Argument order must match that method's parameter list. Four arguments are plain Views, so
      // a swapped pair would still compile.
      ThreadFragment._lambda$addContact$14(this.fragment, this.singleNum, this.flowLayout, this.firstView, this.secondView, this.thirdView, this.fourthView, clicked);
   }
}
