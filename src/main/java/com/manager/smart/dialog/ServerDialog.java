/*
 * A dialog fragment that gathers server connection settings for FTP or FTPS, SFTP, SMB and WebDAV,
 * either for a new connection (action 1) or to edit a saved one (action 2, found by location key).
 * onAttach reads the arguments and, in edit mode, loads the stored ConnectionInfo. onCreateDialog
 * inflates the form, shows or hides rows by server type, and fills fields from the stored info.
 * onStart then wires OK and More. OK validates and normalises host, port and path, shows a
 * progress dialog and calls connect. connect builds a fresh ConnectionInfo and hands it to the
 * CloudAccounts handler for the type, with a callback that closes the progress dialog and reports
 * the result.
 */
package com.manager.smart.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.velvatra.infinite.free.R;
import com.manager.smart.FileType;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.connection.ConnectionInfo;
import com.manager.smart.connection.ConnectionManager;
import com.manager.smart.listener.ConnectionCallback;
import com.manager.smart.listener.OnRefreshListener;
import com.manager.smart.listener.SafeClickListener;
import com.manager.smart.util.CloudAccounts;
import com.manager.smart.util.ConnectionRequest;
import com.manager.smart.util.PathUtils;
import com.manager.smart.widget.CharsetAdapter;
import com.manager.smart.widget.CharsetAdapter.CharsetItem;

public class ServerDialog extends DialogFragment {

    /**
     * View references are assigned in onCreateDialog and read later by the listeners and the OK
     * handler set in onStart.
     */
    private EditText domainInput;
    private EditText hostInput;
    private EditText portInput;
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText displayInput;
    private RadioButton httpRadio;
    private RadioButton httpsRadio;
    private Spinner charsetSpinner;

    // host and display name initial value
    private String host;
    private String displayName;
    // default port from the arguments
    private int defaultPort;

    /**
     * 1 creates a new connection and 2 edits a saved one. Any other value loads no ConnectionInfo
     * and connects with key -1.
     */
    private int action;
    private int locationKey;
    private FileType serverType;
    /**
     * Created on each OK press by showProgress and cleared by dismissProgress from the connection
     * callback.
     */
    private ProgressDialog progressDialog;

    /**
     * Used only for FTP, where true means FTPS. It picks the title and decides whether the
     * implicit/explicit row gets listeners and can be shown.
     */
    private boolean secure;
    /**
     * Written only by the active/passive radio listeners. It stays false until one of them fires.
     */
    private boolean activeMode;
    /**
     * Written only by the implicit/explicit listeners, which exist only for FTPS, so for plain FTP
     * it is always false.
     */
    private boolean implicitMode;
    /**
     * Set to true for WebDAV when the form is built. After that, the HTTP/HTTPS radios and the URL
     * parsing on OK change it.
     */
    private boolean httpsEnabled;
    /**
     * Mirrors the anonymous checkbox. On OK it replaces the typed credentials with "anonymous" and
     * an empty password.
     */
    private boolean anonymous;

    private ConnectionInfo connectionInfo;

    /**
     * Always builds edit-mode arguments (action 2) with the type and key from the request. No
     * host, display name or port is put in, so onAttach reads null, null and 0 for them.
     */
    public static ServerDialog newInstance(ConnectionRequest request) {
        ServerDialog dialog = new ServerDialog();
        Bundle args = new Bundle();
        args.putInt("action", 2);
        args.putSerializable("location", request.getLocation());
        args.putInt("location_key", request.getLocationKey());
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Arguments must be set before attach, because every field below is read from them.
        action = getArguments().getInt("action");

        host = getArguments().getString("host");
        displayName = getArguments().getString("display_name");
        // Is 0 when the argument is absent. The port field then stays empty, and parsePort falls
        // back to 0.
        defaultPort = getArguments().getInt("port");

        serverType = (FileType) getArguments().getSerializable("location");
        // A new connection takes the FTPS flag from the arguments. An edit takes it from the saved
        // info instead.
        if (action == 1) {
            if (serverType == FileType.FTP) {
                // check if the FTP server is FTP over SSL
                secure = getArguments().getBoolean("is_ftps");
            }
        } else if (action == 2) {
            // connectionInfo is only loaded in edit mode, and onCreateDialog() and connect() read it
            // only when action == 2.
            locationKey = getArguments().getInt("location_key");
            connectionInfo = getConnectionInfo(serverType, locationKey);
            if (serverType == FileType.FTP) {
                secure = connectionInfo.isSecure();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns 0 for any type not listed. FTP picks the FTPS title only when secure is true.
     */
    int getTitleResId() {
        int titleId;
        switch (serverType) {
            case FTP:
                titleId = secure ? R.string.location_ftps : R.string.location_ftp;
                break;
            case SFTP:
                titleId = R.string.location_sftp;
                break;
            case SMB:
                titleId = R.string.location_lan;
                break;
            case WEBDAV:
                titleId = R.string.location_webdav;
                break;
            default:
                titleId = 0;
                break;
        }
        return titleId;
    }

    /**
     * Trims the port text and parses it. Any text that is not an integer, including empty text,
     * gives defaultPort. For example, " 2121 " gives 2121 and "abc" gives defaultPort.
     */
    private int parsePort() {
        int port;
        try {
            port = Integer.parseInt(portInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            port = defaultPort;
        }
        return port;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_server, null);
        domainInput = (EditText) view.findViewById(R.id.server_domain);
        hostInput = (EditText) view.findViewById(R.id.server_host);
        portInput = (EditText) view.findViewById(R.id.server_port);
        usernameInput = (EditText) view.findViewById(R.id.server_username);
        passwordInput = (EditText) view.findViewById(R.id.server_password);
        displayInput = (EditText) view.findViewById(R.id.server_display);

        // Host gets focus first. For SMB with a preset host, focus moves on to the username below.
        hostInput.requestFocus();
        if(defaultPort > 0) {
            portInput.setText(String.valueOf(defaultPort));
        }

        // For SMB, the domain row appears only when no host was passed in, and the port row is
        // hidden. In the OK handler, anything after the first slash in the host text becomes the
        // path.
        if (serverType == FileType.SMB) {
            if (host == null) {
                view.findViewById(R.id.server_layout_domain).setVisibility(View.VISIBLE);
            } else {
                hostInput.setText(host);
                usernameInput.requestFocus();
            }
            if (displayName != null) {
                displayInput.setText(displayName);
                view.findViewById(R.id.server_layout_diaplay).setVisibility(View.VISIBLE);
            }
            view.findViewById(R.id.server_layout_port).setVisibility(View.GONE);
            hostInput.setHint(R.string.dialog_hint_host_and_root);
        }

        // The charset spinner is set up only for FTP, which is why getSelectedCharset and
        // selectCharset are called only for FTP.
        if (serverType == FileType.FTP) {
            RadioButton activeRadio = (RadioButton) view.findViewById(R.id.server_mode_active);
            activeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ServerDialog.this.activeMode = isChecked;
                }
            });
            RadioButton passiveRadio = (RadioButton) view.findViewById(R.id.server_mode_passive);
            passiveRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ServerDialog.this.activeMode = !isChecked;
                }
            });

            charsetSpinner = (Spinner) view.findViewById(R.id.server_charset);
            CharsetAdapter adapter = new CharsetAdapter(getActivity());
            charsetSpinner.setAdapter(adapter);
        }

        // The implicit/explicit listeners are attached only for FTPS. Checking those radios in
        // edit mode for plain FTP leaves implicitMode false.
        if (serverType == FileType.FTP && secure) {
            RadioButton implicitRadio = (RadioButton) view.findViewById(R.id.server_mode_implicit);
            implicitRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ServerDialog.this.implicitMode = isChecked;
                }
            });
            RadioButton explicitRadio = (RadioButton) view.findViewById(R.id.server_mode_explicit);
            explicitRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ServerDialog.this.implicitMode = !isChecked;
                }
            });
        }

        // The scheme radios swap the port only when the field holds the other scheme's default.
        // For example, 443 becomes 80 when HTTP is chosen, while 8443 stays unchanged. The
        // anonymous row is hidden for WebDAV.
        if (serverType == FileType.WEBDAV) {
            httpRadio = (RadioButton) view.findViewById(R.id.server_encryption_http);
            httpsRadio = (RadioButton) view.findViewById(R.id.server_encryption_https);
            httpsEnabled = true;
            httpRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ServerDialog.this.httpsEnabled = !isChecked;
                    if (!ServerDialog.this.httpsEnabled && ServerDialog.this.parsePort() == 443) {
                        ServerDialog.this.portInput.setText("80");
                    }
                }
            });
            httpsRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ServerDialog.this.httpsEnabled = isChecked;
                    if (ServerDialog.this.httpsEnabled && ServerDialog.this.parsePort() == 80) {
                        ServerDialog.this.portInput.setText("443");
                    }
                }
            });
            view.findViewById(R.id.server_layout_anonymous).setVisibility(View.GONE);
        } else {
            // Hide http/https options if not supported
            view.findViewById(R.id.server_layout_encryption).setVisibility(View.GONE);
        }

        // Disables the credential fields while checked. The typed values stay in the fields but
        // are replaced on OK.
        final CheckBox anonymousCheckBox = (CheckBox) view.findViewById(R.id.server_anonymous);
        anonymousCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ServerDialog.this.anonymous = isChecked;
                usernameInput.setEnabled(!isChecked);
                passwordInput.setEnabled(!isChecked);
            }
        });

        // Edit mode fills the form from the saved info. Host and path are shown joined, so the
        // split in the OK handler gives the same host and path back.
        if (action == 2) {
            domainInput.setText(connectionInfo.getDomain());
            String host;
            if (!TextUtils.isEmpty(connectionInfo.getPath())) {
                host = connectionInfo.getHost() + connectionInfo.getPath();
            } else {
                host = connectionInfo.getHost();
            }
            hostInput.setText(host);
            usernameInput.setText(connectionInfo.getUsername());
            passwordInput.setText(connectionInfo.getPassword());
            // The display name is filled only when it differs from the host text. On OK an empty
            // display name falls back to the host anyway.
            if (!TextUtils.isEmpty(connectionInfo.getDisplayName())
                    && !connectionInfo.getDisplayName().equals(host)) {
                displayInput.setText(connectionInfo.getDisplayName());
            }
            // A saved port of 0 or less leaves the field as set above, which is empty in edit mode
            // because defaultPort is 0.
            if (connectionInfo.getPort() > 0) {
                portInput.setText(String.valueOf(connectionInfo.getPort()));
            }
            // A saved login of "anonymous" with an empty password is shown as the checked box with
            // empty fields. Its listener also disables those fields and sets anonymous.
            if (serverType != FileType.WEBDAV
                    && "anonymous".equals(connectionInfo.getUsername())
                    && TextUtils.isEmpty(connectionInfo.getPassword())) {
                usernameInput.setText("");
                passwordInput.setText("");
                anonymousCheckBox.setChecked(true);
            }
            // setChecked fires the listeners attached above, so activeMode, implicitMode (FTPS
            // only) and httpsEnabled follow the saved info. The port is already filled at this
            // point, so a WebDAV radio change may also rewrite 80 or 443.
            if (serverType == FileType.FTP) {
                RadioButton activeRadio = (RadioButton) view.findViewById(R.id.server_mode_active);
                activeRadio.setChecked(connectionInfo.isActive());
                RadioButton passiveRadio = (RadioButton) view.findViewById(R.id.server_mode_passive);
                passiveRadio.setChecked(!connectionInfo.isActive());

                RadioButton implicitRadio = (RadioButton) view.findViewById(R.id.server_mode_implicit);
                implicitRadio.setChecked(connectionInfo.isImplicit());
                RadioButton explicitRadio = (RadioButton) view.findViewById(R.id.server_mode_explicit);
                explicitRadio.setChecked(!connectionInfo.isImplicit());

                selectCharset(charsetSpinner, connectionInfo.getCharset());
            } else if (serverType == FileType.WEBDAV) {
                httpsRadio.setChecked(connectionInfo.isSecure());
                httpRadio.setChecked(!connectionInfo.isSecure());
            }
        }

        // No click handlers are attached here. OK and More get theirs in onStart(), after the dialog
        // is built, so a failed check on OK just returns.
        return builder.setView(view).setTitle(getTitleResId())
                .setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.menu_more,null).create();
    }

    /**
     * The handlers are attached here instead of in the builder. This lets OK return early and keep
     * the dialog open when validation fails.
     */
    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            okButton.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {

                    String domain = domainInput.getText().toString().trim();
                    String host = hostInput.getText().toString().trim();
                    String display = displayInput.getText().toString().trim();

                    String username = usernameInput.getText().toString().trim();
                    String password = passwordInput.getText().toString().trim();
                    String charset = null;

                    // Anonymous credentials are substituted before validation, and validateInput
                    // also skips the credential check when anonymous is set.
                    if (anonymous) {
                        username = "anonymous";
                        password = "";
                    }

                    if (!validateInput(host, username, password, anonymous)) {
                        return;
                    }

                    // An empty port field means 0. Any other text goes through parsePort, and
                    // values above 65535 are clamped and written back, so 70000 becomes 65535.
                    int port = 0;
                    String portStr = portInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(portStr)) {
                        port = parsePort();
                        if (port > 65535) {
                            port = 65535;
                            portInput.setText(String.valueOf(port));
                        }
                    }

                    // If we got a URL (WebDAV), parse it
                    if (serverType == FileType.WEBDAV && host.startsWith("http")) {
                        // Only an http or https scheme, or an explicit port in the URL, makes the
                        // text count as a URL. A bare host name that merely starts with "http" has
                        // no scheme and stays as typed.
                        Uri uri = Uri.parse(host);
                        String scheme = uri.getScheme();
                        int uriPort = uri.getPort();
                        boolean parseUrl = false;
                        if ("http".equals(scheme)) {
                            parseUrl = true;
                            // Default to HTTP port
                            if (port == 443) {
                                port = 80;
                            }
                            httpsEnabled = false;
                        } else if ("https".equals(scheme)) {
                            parseUrl = true;
                            // Default to HTTPS port
                            if (port == 80) {
                                port = 443;
                            }
                            httpsEnabled = true;
                        }
                        // If port is in URL, use that
                        parseUrl = uriPort != -1 ? true : parseUrl;
                        port = uriPort != -1 ? uriPort : port;
                        if (parseUrl) {
                            // If we have URL, drop the scheme from host
                            host = uri.getHost() + uri.getPath();
                            // Update representation
                            hostInput.setText(host);
                            httpRadio.setChecked(!httpsEnabled);
                            httpsRadio.setChecked(httpsEnabled);
                            portInput.setText(String.valueOf(port));
                        }
                    }

                    if (serverType == FileType.FTP) {
                        charset = getSelectedCharset();
                    }

                    // The fallback happens before the slashes are stripped and the path is split,
                    // so the display name keeps the full text, path included.
                    if (TextUtils.isEmpty(display)) {
                        display = host;
                    }

                    host = stripLeadingSlashes(host);
                    String path = null;
                    // Splits at the first slash. "server/share/dir" becomes host "server" and path
                    // "/share/dir", which is passed through PathUtils.normalize. Text with no
                    // slash keeps path null.
                    if (host.contains("/")) {
                        int i = host.indexOf("/");
                        path = host.substring(i);
                        host = host.substring(0, i);
                        if (path != null) {
                            path = PathUtils.normalize(path);
                        }
                    }

                    // Shown before connect starts. Both the success and failure callbacks dismiss
                    // it.
                    showProgress();

                    connect(domain, host, port, username, password, path, display, activeMode,
                            implicitMode, httpsEnabled, charset);
                }
            });
            // More reveals the advanced rows once and then hides itself, so it cannot be pressed
            // twice.
            Button moreButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            moreButton.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    showAdvancedFields();
                    // Hide the button
                    moreButton.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Host is required. Unless anonymous is set, a username is required, and so is a password,
     * except for a username of "guest" in any case or any SMB login. A failure shows a toast and
     * returns false.
     */
    private boolean validateInput(String host, String username, String password, boolean anon) {
        if (TextUtils.isEmpty(host)) {
            Toast.makeText(getContext(), R.string.enter_host,
                    Toast.LENGTH_LONG).show();
        } else if (!anon && (TextUtils.isEmpty(username)
                || (TextUtils.isEmpty(password) && !"guest".equalsIgnoreCase(username)
                && serverType != FileType.SMB))) {
            Toast.makeText(getContext(), R.string.invalid_username_password,
                    Toast.LENGTH_LONG).show();
        } else {
            return true;
        }
        return false;
    }

    /**
     * Called only for FTP. For other types the spinner field was never assigned.
     */
    private String getSelectedCharset() {
        CharsetItem item = (CharsetItem) charsetSpinner.getSelectedItem();
        return item.getCharset();
    }

    /**
     * Falls back to the first entry when the charset is null or indexOf does not find it in the
     * adapter's list.
     */
    private void selectCharset(Spinner spinner, String charset) {
        int index = 0;
        if (charset != null) {
            CharsetItem item = CharsetItem.fromCharset(charset);
            index = CharsetAdapter.getItems(getContext()).indexOf(item);
            index = index >= 0 ? index : 0;
        }
        spinner.setSelection(index);
    }

    /**
     * Shows the SMB port row that onCreateDialog() hid, the security row only for FTPS, and the
     * display row for every type.
     */
    private void showAdvancedFields() {
        // FTP also reveals the transfer mode and encoding rows.
        if (serverType == FileType.FTP) {
            getDialog().findViewById(R.id.server_layout_mode).setVisibility(View.VISIBLE);
            if (secure) {
                getDialog().findViewById(R.id.server_layout_security).setVisibility(View.VISIBLE);
            }
            getDialog().findViewById(R.id.server_layout_encoding).setVisibility(View.VISIBLE);
        }
        if (serverType == FileType.SMB) {
            getDialog().findViewById(R.id.server_layout_port).setVisibility(View.VISIBLE);
        }
        getDialog().findViewById(R.id.server_layout_diaplay).setVisibility(View.VISIBLE);
    }

    /**
     * Makes a new progress dialog on each call, and the field keeps only the latest one.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.dialog_msg_connecting));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    /**
     * If dismiss throws IllegalArgumentException, the error is ignored and the field keeps its
     * reference.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Removes exactly two leading slashes, so "//server/share" becomes "server/share". A single
     * leading slash is left in place.
     */
    private String stripLeadingSlashes(String host) {
        if (host != null && host.startsWith("//")) {
            return host.substring(2);
        }
        return host;
    }

    /**
     * The callback captures action and serverType from this fragment. The key sent depends on the
     * mode.
     */
    private void connect(final String domain, final String host, final int port,
                         final String user, final String pass, final String path,
                         final String display, final boolean active, final boolean implicit,
                         final boolean httpsEnabled, String charset) {
        ConnectionCallback cb = new ConnectionCallback() {
            @Override
            public void onConnecting(FileType type) {
                // NOP
            }

            // For a new connection, this forwards the result to MainActivity's callback and, for
            // SMB, closes the fragment tagged "chooseSmb". For an edit, it disconnects the shared
            // ConnectionManager and refreshes the target fragment. In both cases this dialog then
            // closes, allowing state loss.
            @Override
            public void onConnected(FileType type, int locationKey) {
                dismissProgress();
                if (action == 1) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).getConnectionCallback().onConnected(type, locationKey);
                    }
                    // close choose smb server dialog here
                    if (serverType == FileType.SMB) {
                        FragmentManager manager = getFragmentManager();
                        if (manager != null) {
                            Fragment fragment = manager.findFragmentByTag("chooseSmb");
                            if(fragment != null) {
                                ((DialogFragment) fragment).dismissAllowingStateLoss();
                            }
                        }
                    }
                } else if (action == 2) {
                    ConnectionManager.getInstance().disconnect();
                    // refresh server list directly
                    if (getTargetFragment() instanceof OnRefreshListener) {
                        ((OnRefreshListener) getTargetFragment()).onRefresh(type, locationKey);
                    }
                }
                dismissAllowingStateLoss();
            }

            // The dialog stays open so the input can be corrected. The toast shows the address as
            // "host:port", or just the host when the port is 0 or less.
            @Override
            public void onConnectFailed(FileType type, String host, int port, String error) {
                dismissProgress();
                if (isAdded()) {
                    String address = port > 0 ? host + ":" + port: host;
                    Toast.makeText(getActivity(), getString(R.string.msg_connection_failed_with_user,
                            address , error), Toast.LENGTH_LONG).show();
                }
            }
        };

        // NEW_KEY marks a new connection and an edit reuses the stored key. Any other action keeps
        // -1.
        int key = -1;
        if (action == 1) {
            key = CloudAccounts.NEW_KEY;
        } else if (action == 2) {
            key = locationKey;
        }

        // A fresh ConnectionInfo built only from the form values. Anything not set here keeps its
        // default.
        ConnectionInfo info = new ConnectionInfo();
        info.setDomain(domain);
        info.setHost(host);
        info.setPort(port);
        info.setUsername(user);
        info.setPassword(pass);
        info.setPath(path);
        info.setDisplayName(display);
        if (serverType == FileType.SMB) {
            if (TextUtils.isEmpty(domain)) {
                int index = user.indexOf('\\');
                if (index > 0) {
                    info.setDomain(user.substring(0, index));
                    info.setUsername(user.substring(index + 1));
                }
            }
        } else if (serverType == FileType.FTP) {
            info.setActive(active);
            info.setImplicit(implicit);
            info.setCharset(charset);
            // FTPS comes from the secure flag, not from a form control.
            if (secure) {
                info.setSecure(true);
            } else {
                info.setSecure(false);
            }
        } else if (serverType == FileType.SFTP) {
        } else if (serverType == FileType.WEBDAV) {
            // For WebDAV, both secure and httpsEnabled follow the HTTPS choice.
            info.setSecure(httpsEnabled);
            if (httpsEnabled) {
                info.setHttpsEnabled(true);
            } else {
                info.setHttpsEnabled(false);
            }
        }
        // The key is NEW_KEY for a new connection and the stored key for an edit. The callback
        // above gets the outcome.
        CloudAccounts.forType(getActivity(), serverType).connect(key, info, cb, true);
    }

    /**
     * Called from onAttach, when getActivity already returns the host.
     */
    ConnectionInfo getConnectionInfo(FileType type, int key) {
        return CloudAccounts.forType(getActivity(), type).getConnectionInfo(key);
    }
}
