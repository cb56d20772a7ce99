/*
 * Stand-in for the support library's Fragment (android.support.v4.app.Fragment), which the code
 * calls under its obfuscated name android.supports.v4.a.i. A thin layer over
 * android.app.DialogFragment so that the DialogFragment stand-in h can extend it; a plain i shows
 * no dialog. Calls run one way: framework callback -> real name -> obfuscated hook -> framework.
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

    private x loaderManager;

    // ---- framework callbacks, handed on to the obfuscated hooks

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

    /** getLoaderManager: the loader manager stand-in of this fragment. */
    @Override
    public x getLoaderManager() {
        if (loaderManager == null) {
            loaderManager = new x();
        }
        return loaderManager;
    }

    // ---- obfuscated hooks; their defaults go to the framework

    /** onAttach(Context). */
    public void a(Context context) {
        super.onAttach(context);
    }

    /** onAttach(Activity). */
    public void a(Activity activity) {
        super.onAttach(activity);
    }

    /** onCreate. */
    public void a(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** onCreateView. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /** onViewCreated. */
    public void a(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /** onActivityCreated. */
    public void d(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /** onStart. */
    public void g() {
        super.onStart();
    }

    /** onResume. */
    public void C() {
        super.onResume();
    }

    /** onSaveInstanceState. */
    public void e(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /** onStop. */
    public void E() {
        super.onStop();
    }

    /** onDestroyView. */
    public void i() {
        super.onDestroyView();
    }

    /** onDetach. */
    public void f() {
        super.onDetach();
    }

    /** onHiddenChanged. */
    public void d(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /** onCreateOptionsMenu. */
    public void a(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /** onPrepareOptionsMenu. */
    public void a(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /** onOptionsItemSelected. */
    public boolean a(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    // ---- obfuscated names of plain calls

    /** setHasOptionsMenu. */
    public void e(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);
    }

    /** setArguments. */
    public void g(Bundle args) {
        super.setArguments(args);
    }

    /** getArguments. */
    public Bundle l() {
        return getArguments();
    }

    /** isStateSaved. */
    public boolean m() {
        return isStateSaved();
    }

    /** getTargetFragment. */
    public i n() {
        return (i) getTargetFragment();
    }

    /** setTargetFragment. */
    public void a(i fragment, int requestCode) {
        super.setTargetFragment(fragment, requestCode);
    }

    /** getContext. */
    public Context o() {
        return super.getContext();
    }

    /** getActivity. */
    public j p() {
        return (j) getActivity();
    }

    /** getResources. */
    public Resources q() {
        return getResources();
    }

    /** getFragmentManager. */
    public n r() {
        android.app.FragmentManager manager = getFragmentManager();
        return manager == null ? null : new n(manager);
    }

    /** isAdded. */
    public boolean v() {
        return isAdded();
    }

    /** isDetached. */
    public boolean w() {
        return isDetached();
    }

    /** isRemoving. */
    public boolean x() {
        return isRemoving();
    }

    /** isResumed. */
    public boolean y() {
        return isResumed();
    }

    /** isHidden. */
    public boolean z() {
        return isHidden();
    }

    /** getView. */
    public View B() {
        return super.getView();
    }

    /** getString(int). */
    public String c(int resId) {
        return getString(resId);
    }

    /** getString(int, Object...). */
    public String a(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }

    /** startActivity. */
    public void a(Intent intent) {
        super.startActivity(intent);
    }
}
