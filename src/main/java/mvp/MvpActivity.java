/*
 * Base activity that asks its subclass for a PresenterHost on each creation and keeps it in
 * presenter, set right after the superclass onCreate.
 */
package mvp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class MvpActivity extends AppCompatActivity {

    public PresenterHost presenter;

    public abstract PresenterHost providePresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = providePresenter();
    }
}
