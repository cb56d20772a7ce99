/*
 * Stand-in for the support library's Fragment (obfuscated android.supports.v4.a.i), over DialogFragment
 * so that h can extend it. Calls run: framework callback -> obfuscated hook -> framework super.
 */
package android.supports.v4.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class i extends android.app.DialogFragment {

    @Override
    public void onAttach(Context context) {
        a(context);
    }

    @Override
    public void onAttach(Activity activity) {
        a(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        a(savedInstanceState);
        // Only the DialogFragment stand-in shows a dialog; every other fragment lives in a container.
        if (!(this instanceof h)) {
            super.setShowsDialog(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        a(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        d(savedInstanceState);
    }

    @Override
    public void onStart() {
        g();
    }

    @Override
    public void onResume() {
        C();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        e(outState);
    }

    @Override
    public void onStop() {
        E();
    }

    @Override
    public void onDestroyView() {
        i();
    }

    @Override
    public void onDetach() {
        f();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        d(hidden);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        a(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        a(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return a(item);
    }

    public void a(Context context) {
        super.onAttach(context);
    }

    public void a(Activity activity) {
        super.onAttach(activity);
    }

    public void a(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void a(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void d(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void g() {
        super.onStart();
    }

    public void C() {
        super.onResume();
    }

    public void e(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void E() {
        super.onStop();
    }

    public void i() {
        super.onDestroyView();
    }

    public void f() {
        super.onDetach();
    }

    public void d(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    public void a(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void a(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    public boolean a(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void e(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);
    }

    public void g(Bundle args) {
        super.setArguments(args);
    }

    public Bundle l() {
        return getArguments();
    }

    public boolean m() {
        return isStateSaved();
    }

    public android.app.Fragment n() {
        return getTargetFragment();
    }

    public void a(i fragment, int requestCode) {
        super.setTargetFragment(fragment, requestCode);
    }

    public Context o() {
        return super.getContext();
    }

    /** getActivity; typed by the caller while dialog/ResultDialog still takes it as j. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T p() {
        return (T) getActivity();
    }

    public Resources q() {
        return getResources();
    }

    public n r() {
        android.app.FragmentManager manager = getFragmentManager();
        return manager == null ? null : new n(manager);
    }

    public boolean v() {
        return isAdded();
    }

    public boolean w() {
        return isDetached();
    }

    public boolean x() {
        return isRemoving();
    }

    public boolean y() {
        return isResumed();
    }

    public boolean z() {
        return isHidden();
    }

    public View B() {
        return super.getView();
    }

    public String c(int resId) {
        return getString(resId);
    }

    public String a(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }

    public void a(Intent intent) {
        super.startActivity(intent);
    }
}
