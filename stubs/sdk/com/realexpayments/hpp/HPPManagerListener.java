// Stand-in for the Realex hosted payment page listener, implemented by the activity that hosts the
// payment fragment. T must have a public constructor taking the response consumer's reply text.
// Not the real library.
package com.realexpayments.hpp;

public interface HPPManagerListener<T> {

    void hppManagerCompletedWithResult(T t);

    void hppManagerFailedWithError(HPPError error);

    void hppManagerCancelled();
}
