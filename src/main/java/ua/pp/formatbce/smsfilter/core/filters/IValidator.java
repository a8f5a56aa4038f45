/*
 * Contract for message filters: call tests an SMS, and the other methods save, compare, merge and
 * signal readiness.
 */
package ua.pp.formatbce.smsfilter.core.filters;

import java.io.Serializable;

import rx.functions.Action0;
import rx.functions.Func1;

import ua.pp.formatbce.smsfilter.model.SMSMessage;

public interface IValidator extends Func1<SMSMessage, Boolean>, Serializable {
    long saveToDb(boolean isNew);
    boolean isSimilarTo(IValidator another);
    void mergeWith(IValidator another);
    void setInitDoneCallback(Action0 action0);
}
