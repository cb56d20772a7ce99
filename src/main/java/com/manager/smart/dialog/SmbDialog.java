/*
 * Finds SMB hosts on the local network and lets the user pick one or choose manual input; each
 * choice goes to MainActivity's SMB handler. onCreateDialog builds the list and adapter, onStart
 * wires the buttons and starts a ScanTask, and onStop cancels any running task. ScanTask runs
 * jcifs network browsing on its own thread while probing addresses around the device's IP through
 * NetworkScanner. Found hosts are merged into a synchronized results list, which progress updates
 * copy into the adapter's list on the UI thread. The SMB file host is suspended while a scan runs
 * and resumed when the scan ends or is cancelled.
 */
package com.manager.smart.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import jcifs.netbios.NbtAddress;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import com.velvatra.infinite.free.R;
import com.manager.smart.FileType;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.ads.AdsManager;
import com.manager.smart.helper.BaseAsyncTask;
import com.manager.smart.helper.CommonUtils;
import com.manager.smart.helper.NetworkScanner;
import com.manager.smart.icon.IconResolver;
import com.manager.smart.listener.SafeClickListener;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.file.LocationManager;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SmbDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    private ListView hostList;
    private View progressView;
    private TextView emptyView;
    private ProgressBar progressBar;
    /**
     * SMB host from LocationManager; suspended in ScanTask.onPreExecute and resumed in
     * onPostExecute or onCancelled.
     */
    private FileManagerHost smbHost;

    /**
     * Backing list of hostAdapter, changed only on the UI thread; ScanTask refills it from its own
     * results list.
     */
    private List<SmbHost> hosts;
    private HostAdapter hostAdapter;
    /**
     * The latest scan; startScan, the manual-input button, item clicks and onStop cancel it before
     * replacing it or leaving.
     */
    private ScanTask scanTask;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        RelativeLayout content = (RelativeLayout) inflater.inflate(R.layout.dialog_choose_smb, null);
        hostList = (ListView) content.findViewById(R.id.dialog_choose_smb_lv_smb);
        progressView = content.findViewById(R.id.progressbar);
        emptyView = (TextView) content.findViewById(R.id.dialog_choose_smb_tv_empty);
        progressBar = (ProgressBar) content.findViewById(R.id.dialog_choose_smb_pb_loading);
        smbHost = LocationManager.getHost(FileType.SMB, 0);
        
        hosts = new ArrayList<SmbHost>();
        hostAdapter = new HostAdapter(getActivity(), hosts);
        hostList.setAdapter(hostAdapter);
        hostList.setOnItemClickListener(this);
        
        builder.setPositiveButton(R.string.dialog_button_manual_input, null);
        builder.setNegativeButton(R.string.dialog_button_cancel, null);

        builder.setView(content);
        builder.setTitle(R.string.dialog_title_choose_local_network);

        return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Button listeners are set here because the AlertDialog's buttons exist only once the
		// dialog is shown; replacing the positive button's listener keeps it from closing the
		// dialog by itself.
		AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View view) {
                    // Manual input stops the scan, then passes null to onHostChosen as the chosen
                    // host.
                    if (getActivity() instanceof MainActivity) {
                    	if (scanTask != null && !scanTask.isCancelled()) {
                    		scanTask.cancel();
                    	}
                        ((MainActivity) getActivity()).getSmbHandler().onHostChosen(null);
                    }
                }
            });
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View view) {
                    startScan();
                }
            });
        }
        // Each start, including a return from the background, begins a fresh scan; onStop cancels
        // it.
        startScan();
	}
	
    private void startScan() {
        // Only one scan runs at a time: an unfinished task is cancelled before a new one is
        // created.
        if (scanTask != null && !scanTask.isCancelled()) {
            scanTask.cancel();
        }

        showLoading();

        scanTask = new ScanTask();
        scanTask.execute();
    }

    private void showLoading() {
        progressView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        progressView.setVisibility(View.GONE);
    }

    private void setEmptyVisible(boolean visible) {
        if (visible) {
            hostList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            hostList.setVisibility(View.VISIBLE);
        }

    }

    private class HostAdapter extends ArrayAdapter<SmbHost> {
        private Context context;

        public HostAdapter(Context context, List<SmbHost> objects) {
            // getView inflates choose_path_item itself, so no row resource is passed to
            // ArrayAdapter.
            super(context, 0, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SmbHost item = getItem(position);
            View view;
            HostViewHolder holder;
            // Recycled rows reuse the holder stored in the view tag, avoiding repeated
            // findViewById calls.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.choose_path_item, parent, false);
                holder = new HostViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (HostViewHolder) view.getTag();
            }
            holder.bind(item);
            return view;
        }

        class HostViewHolder {
            private ImageView icon;
            private TextView label;

            public HostViewHolder(View itemView) {
                bindViews(itemView);
            }

            private void bindViews(View view) {
                icon = (ImageView) view.findViewById(com.velvatra.infinite.free.R.id.choose_path_item_icon);
                label = (TextView) view.findViewById(com.velvatra.infinite.free.R.id.choose_path_item_label);
            }

            void bind(SmbHost item) {
                // Every row shows the same SMB icon; only the label varies.
                icon.setImageResource(IconResolver.getIconRes(FileType.SMB, null));
                label.setText(item.name);
            }
        }
    }

    private class ScanTask extends BaseAsyncTask<Void, Integer, List<SmbHost>> {
        /**
         * Written from the discovery thread and from scanner callbacks, and read on the UI thread,
         * so the list is wrapped for synchronized access.
         */
        List<SmbHost> results = Collections.synchronizedList(new ArrayList<SmbHost>());

        public ScanTask() {
        	super(Priority.HIGH);
		}

        byte[] localAddressBytes(Context context) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();

            int addr = info.getIpAddress();
            if (addr == 0 && AdsManager.isEnabled(context)) {
                String ipAddr = AdsManager.getIpAddress();
                if (ipAddr != null) {
                    try {
                        InetAddress inetAddress = InetAddress.getByName(ipAddr);
                        return inetAddress.getAddress();
                    } catch (UnknownHostException e) {
                    }
                }
            }
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
                addr = Integer.reverseBytes(addr);
            return BigInteger.valueOf(addr).toByteArray();
        }

        private void runScan() {
        	// Returns early if the fragment is detached, leaving results empty.
        	Context context = getActivity();
            if (context == null) {
                return;
            }
            
            Future<Void> namesFuture = startDiscovery();
            try {
                // Gives network browsing up to one second before address probing starts; a timeout
                // or failure is ignored, and browsing keeps running.
                namesFuture.get(1000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // don't do anything, we just want to give 1 second to find names
            }
            
            byte[] address = localAddressBytes(context);
            
            // A zero first byte, as produced for an unknown address, skips probing, so only
            // browsed names are reported.
            if (address[0] != 0) {
                List<Future<NetworkScanner.ScanResult>> handles = NetworkScanner.scan(address, 500, 20, new NetworkScanner.ScanResultListener(){
                    @Override
                    public void onHostFound(String address) {
                    	// resolveHostName returns the IP itself when it finds no name. Such hosts
                    	// are stored with the IP as their name and a null address, while named
                    	// hosts keep the IP as their address.
                    	String name = resolveHostName(address);
                		if (CommonUtils.isIpAddress(name)) {
                            ScanTask.this.addHost(new SmbHost(name, null));
                		} else {
                            ScanTask.this.addHost(new SmbHost(name, address));
                		}
                		
                        // Each find pushes an update, so the list grows while the scan runs.
                        ScanTask.this.publishProgress();
                    }});
                List<String> ipList = new ArrayList<String>();
                for (Future<NetworkScanner.ScanResult> handle : handles) {
                	// After cancellation, the remaining probes are cancelled instead of awaited.
                	if (isCancelled()) {
                		handle.cancel(true);
                		continue;
                	}

                    NetworkScanner.ScanResult result;
                    try {
                        // Blocks until each probe finishes, in list order; probe failures are
                        // printed and skipped.
                        result = handle.get();
                        if (result.reachable) {
                            ipList.add(result.address);
                        }
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // Waits for browsing to finish, so every name it finds is in results before
                // doInBackground returns.
                namesFuture.get();
            } catch (InterruptedException | ExecutionException e) {
            }
        }
        
        /**
         * Keeps names unique: an entry with the same name is removed and the new host appended, so
         * a later find replaces an earlier one. For example, a probe result carrying an address
         * can replace a browsed entry that has none. Hosts with a null name are always appended.
         */
        synchronized void addHost(SmbHost host) {
        	SmbHost existing = null;
        	for (SmbHost other : results) {
        		if (host.name != null && host.name.equals(other.name)) {
        			existing = other;
        			break;
        		}
        	}
        	if (existing != null) {
        		results.remove(existing);
        	}
        	results.add(host);
        }

		private Future<Void> startDiscovery() {
			// A one-thread pool runs the browse; calling shutdown right after submit lets that
			// thread end once the task completes, while the future stays usable.
			ExecutorService taskExecutor = Executors.newFixedThreadPool(1);
			Future<Void> future = taskExecutor.submit(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					try {
						SmbFile root = new SmbFile("smb://");
						SmbFile[] serverList = root.listFiles();
						for (int i = 0; i < serverList.length; i++) {
							try {
								SmbFile[] shares = serverList[i].listFiles();
								for (int j = 0; j < shares.length; j++) {
									String name = shares[j].getURL().getHost();
									if (name != null) {
										addHost(new SmbHost(name, null));
									}
								}
							} catch (SmbAuthException e) {
								// When a listing is refused for lack of credentials, falls back to
								// a NetBIOS lookup of the server's name.
								e.printStackTrace();
								String name = findHostName(serverList[i]);
								if (name != null) {
									addHost(new SmbHost(name, null));
								}
							} catch (SmbException e) {
								e.printStackTrace();
							}
						}
					} catch (SmbException e) {
						e.printStackTrace();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					// Publishes once browsing ends, even after errors, so browsed names reach the
					// list.
					publishProgress();
					return null;
				}
			});
			taskExecutor.shutdown();
			return future;
		}
        
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            // Paired with resume() in onPostExecute and onCancelled.
            smbHost.suspend();
		}
		
        @Override
        protected List<SmbHost> doInBackground(Void... voids) {
        	results.clear();
            runScan();

            return results;
        }

        @Override
        protected void onProgressUpdate(Integer... integers) {
            // Skips UI work once the fragment is detached.
            if (getActivity() != null) {
                // Copies the whole current results list rather than appending, so replacements
                // made by addHost also show up.
                hosts.clear();
                hosts.addAll(results);
                hostAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(List<SmbHost> list) {
            smbHost.resume();
            if (getActivity() != null) {
                if (list != null) {
                    hosts.clear();
                    hosts.addAll(list);
                    hostAdapter.notifyDataSetChanged();
                    // Scrolls back to the top once the final list is set.
                    hostList.setSelectionAfterHeaderView();
                    if (hosts.size() > 0) {
                        setEmptyVisible(false);
                    } else {
                        setEmptyVisible(true);
                    }

                } else {
                    // A null list is treated as a network failure: the empty view is shown along
                    // with a toast.
                    setEmptyVisible(true);
                	Toast.makeText(getActivity(), R.string.error_check_network, Toast.LENGTH_LONG).show();
                }
                hideLoading();
            }
        }

        @Override
        protected void onCancelled(List<SmbHost> t) {
			smbHost.resume();
           if (getActivity() != null) {
                hideLoading();
            }
		}
    }

    @Override
    public void onStop() {
        // Cancelling before super.onStop() stops background work when the dialog leaves the
        // screen; onStart begins a new scan on return.
        if (scanTask != null && !scanTask.isCancelled()) {
            scanTask.cancel();
        }

        super.onStop();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
        // Clicks are ignored unless the host is a MainActivity; otherwise the scan is stopped, and
        // the clicked host, whose address may be null, goes to the SMB handler.
        if (getActivity() instanceof MainActivity) {
            if (scanTask != null && !scanTask.isCancelled()) {
                scanTask.cancel();
            }
            ((MainActivity) getActivity()).getSmbHandler().onHostChosen(hostAdapter.getItem(position));
        }
	}
	
    /**
     * Returns the first resolved name that differs from the URL host and for which isGroupAddress() is false.
     * Returns null if there is none or the host is unknown.
     */
    private String findHostName(SmbFile smbFile) {
        try {
            String hostUrl = smbFile.getURL().getHost();
            NbtAddress resolvedNames[] = NbtAddress.getAllByAddress(hostUrl);
            for (NbtAddress name : resolvedNames) {
                if (!name.getHostName().equals(hostUrl) && !name.isGroupAddress())
                    return name.getHostName();
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    public static String resolveHostName(String ip) {
        String result = null;
        
        try {
            final NbtAddress nbtAddr = NbtAddress.getByName(ip, 32, null);
            NbtAddress[] nbts = NbtAddress.getAllByAddress(nbtAddr);
            if (nbts != null && nbts.length > 0) {
                result = nbts[0].getHostName();
            }
        } catch (UnknownHostException e) {
        }

        return result == null ?  ip : result;
    }

	public static class SmbHost {
        /**
         * Display label: a NetBIOS or URL host name, or the IP when no name was found.
         */
        public String name;
        /**
         * The probed IP for named hosts found by address scanning; null for browsed hosts and for
         * unnamed ones.
         */
        public String address;

        SmbHost(String name, String address) {
            this.name = name;
            this.address = address;
        }
    }
        
	public static interface HostSelectListener {
        public void onHostSelected(SmbHost host);
    }
}
