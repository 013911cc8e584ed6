// Stand-in for the Facebook SDK's FacebookCallback. Facebook is a sign-in service that can't be had
// here; this lets the app's code run.
package unnamed;

public interface LoginResultCallback<T>
{
    void onSuccess();

    void onCancel();

    void onError();
}
