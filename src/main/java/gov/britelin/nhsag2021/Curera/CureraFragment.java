/*
 * Lists records fetched from a GET endpoint in an FMListView and offers a confirmed logout.
 * viewDidAppear wires the back and logout buttons and installs a delegate and a data source that
 * read from arr_curera. It then calls requestData, which refills arr_curera from the reply and
 * asks the list to reload. Logout first asks for confirmation, then POSTs the device's FCM token
 * to an unregister endpoint. On code 200 it marks the account logged out and returns to
 * CateActivity.
 */
package gov.britelin.nhsag2021.Curera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrevan.android.framework.Commander;
import com.galrevan.android.framework.dataobject.DataObject;
import com.galrevan.android.framework.request.RequestCallback;
import com.galrevan.android.framework.request.RequestHandler;
import com.galrevan.android.framework.request.RequestObject;
import com.galrevan.android.framework.ui.FMFragment;
import com.galrevan.android.framework.ui.FMIndexPath;
import com.galrevan.android.framework.ui.FMListView;

import gov.britelin.nhsag2021.AccountManager;
import gov.britelin.nhsag2021.CateActivity;
import gov.britelin.nhsag2021.Constants;
import gov.britelin.nhsag2021.NotificationManager;
import gov.britelin.nhsag2021.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CureraFragment extends FMFragment {
    private Activity act = null;
    private FMListView listCurera = null;
    /**
     * Backing list for the data source. Each DataObject holds the eight keys copied in
     * requestData, and rows read from it by index.
     */
    private List<DataObject> arr_curera = new ArrayList<DataObject>();
    /**
     * Holder for the row being bound. It is reassigned in every getItemView call, either freshly
     * built or taken from a recycled cell's tag.
     */
    private ListCureraViewHolder holder;
    private ProgressDialog dialog;

    /**
     * Caches a row's four TextViews in the cell's tag, so recycled cells skip the findViewById
     * lookups.
     */
    static class ListCureraViewHolder {
        TextView txtDate;
        TextView txtName;
        TextView txtPlace;
        TextView txtStatus;
    }

    @Override
    protected void viewDidAppear(ViewGroup view) {
        super.viewDidAppear(view);
        fragmentBar.setVisibility(View.GONE);
        act = getActivity();

        view.findViewById(R.id.n_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same CLEAR_TOP and SINGLE_TOP pairing as the logout path, returning to
                // an existing CateActivity.
                Intent intent = new Intent(act, CateActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLogout();
            }
        });

        listCurera = (FMListView) view.findViewById(R.id.list_curera);
        // Row taps are accepted but do nothing.
        listCurera.delegate = new FMListView.Delegate() {
            @Override
            public void didSelectRowAtIndexPath(View cell_view, FMIndexPath indexPath) {
            }
        };
        listCurera.dataSource = new FMListView.DataSource() {
            @Override
            public int numberOfSectionsInListView(FMListView.FMBaseAdapter adapter) {
                return 0;
            }

            @Override
            public int numberOfRowsInSection(FMListView.FMBaseAdapter adapter, int section) {
                // The row count follows arr_curera, so new data appears only after requestData
                // calls reloadData.
                return arr_curera.size();
            }

            @Override
            public View getSectionView(FMListView listView, View section_view, int section) {
                return null;
            }

            @Override
            public View getItemView(FMListView listView, View cell_view, FMIndexPath indexPath) {
                // A null cell_view means there is no recycled row, so the cell is inflated and its
                // views cached. Otherwise the holder stored in the tag is reused.
                if (cell_view == null) {
                    cell_view = act.getLayoutInflater().inflate(R.layout.cell_curera, null);
                    holder = new ListCureraViewHolder();
                    holder.txtDate = (TextView) cell_view.findViewById(R.id.curera_txt_date);
                    holder.txtName = (TextView) cell_view.findViewById(R.id.curera_txt_name);
                    holder.txtPlace = (TextView) cell_view.findViewById(R.id.curera_txt_place);
                    holder.txtStatus = (TextView) cell_view.findViewById(R.id.curera_txt_status);
                    cell_view.setTag(holder);
                } else {
                    holder = (ListCureraViewHolder) cell_view.getTag();
                }
                //決定顏色
                if (indexPath.row % 2 != 0) {
                    // Odd rows (1, 3, 5) get the tinted background and even rows are set
                    // transparent. Both cases are set because a recycled cell keeps the color of
                    // the last row it showed.
                    cell_view.setBackgroundColor(0xFFD1D8CF);
                } else {
                    cell_view.setBackgroundColor(Color.TRANSPARENT);
                }

                // Every displayed field is turned into text with toString. The name line becomes
                // person：at_name(sex); for example, values A, B and M give "A：B(M)". The status
                // line joins after_go and hospital with two spaces.
                DataObject obj = arr_curera.get(indexPath.row);
                holder.txtDate.setText(obj.getVariable("happen_time").toString());
                String strName = String.format("%s：%s(%s)",
                        obj.getVariable("person").toString(),
                        obj.getVariable("at_name").toString(),
                        obj.getVariable("sex").toString()
                );
                holder.txtName.setText(strName);
                holder.txtPlace.setText(obj.getVariable("happen_area").toString());
                String strDisease = String.format("%s  %s",
                        obj.getVariable("after_go").toString(),
                        obj.getVariable("hospital").toString()
                );
                holder.txtStatus.setText(strDisease);
                return cell_view;
            }
        };
        requestData();
    }

    private void requestData() {
        // Shows a progress dialog, GETs API_GET_CURERA, and closes the dialog on Finish,
        // NoNetworkConnection or Fail.
        dialog = Constants.ProgressDialog(act, "資料讀取中...請稍候");
        dialog.show();

        String url = Constants.API_GET_CURERA;
        RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("fm.request");
        RequestObject obj = new RequestObject();
        obj.setUrl(url);
        obj.setMethod(RequestObject.METHOD.GET);
        handler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler h, RequestStatus s) {
                if (s == RequestStatus.Finish) {
                    dialog.cancel();
                    try {
                        JSONObject objReceive = new JSONObject(h.getReceiveString());
                        //Get curera data
                        int nCode = objReceive.getInt("code");
                        if (nCode == 200) {
                            // Old rows are cleared before parsing. If a record lacks one of the
                            // keys, obj.get throws mid-loop and the catch only logs, so arr_curera
                            // keeps the records parsed so far and reloadData is not called.
                            arr_curera.clear();
                            // Only these eight keys are copied from each record; getItemView reads
                            // seven of them and leaves caid unused.
                            String[] strKeys = {"caid", "person", "at_name", "sex",
                                    "happen_time", "happen_area", "after_go", "hospital"};
                            JSONArray arr_data = objReceive.getJSONArray("data");
                            for (int i = 0; i < arr_data.length(); i++) {
                                JSONObject obj = arr_data.getJSONObject(i);
                                DataObject dataCurera = new DataObject();
                                for (String key : strKeys) {
                                    dataCurera.setVariable(key, obj.get(key));
                                }
                                arr_curera.add(dataCurera);
                            }
                            listCurera.reloadData();
                        } else { //回傳錯誤
                            // For a non-200 code, the alert text is taken from the reply's reason
                            // field.
                            String strMsg = objReceive.get("reason").toString();
                            Constants.ErrorAlertDialog(act, "提示", strMsg,
                                    "取消", "確定", null, null);
                        }
                    } catch (Exception e) {
                        Log.e("requestData", "json" + e.toString());
                    }
                } else if (s == RequestStatus.NoNetworkConnection || s == RequestStatus.Fail) {
                    dialog.cancel();
                    Constants.ErrorAlertDialog(act, "提示", "請確認您的網路連線狀態!",
                            null, "確定", null, null);
                }
            }
        });
        handler.request(obj);
    }

    private void doLogout() {
        // Only asks for confirmation; the listener passed with the confirm button starts
        // requestLogout.
        Constants.ErrorAlertDialog(act, "提示", "確定要登出嗎?",
                "取消", "確定", null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestLogout();
                    }
                });
    }

    private void requestLogout() {
        // Unregisters this device by POSTing device "android" and the FCM token from
        // NotificationManager. Login state is cleared only when the server replies with code 200,
        // and parse errors are only logged.
        RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("fm.request");
        RequestObject obj = new RequestObject();
        obj.addParameter("device", "android");
        obj.addParameter("token", NotificationManager.instance(act).getFCMToken());
        obj.setUrl(Constants.API_POST_FCM_UNREGIST);
        obj.setMethod(RequestObject.METHOD.POST);
        handler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler h, RequestStatus s) {
                if (s == RequestStatus.Finish) {
                    dialog.cancel();
                    try {
                        JSONObject objReceive = new JSONObject(h.getReceiveString());
                        int nCode = objReceive.getInt("code");
                        if (nCode == 200) {
                            //set login = false
                            AccountManager.setLogin(act, false);
                            //Turn page
                            Intent intent = new Intent(act, CateActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // Sends the user back to the existing CateActivity once logged out,
                            // with the same flags as the back button.
                            startActivity(intent);
                        } else {
                            String strMsg = objReceive.get("reason").toString();
                            Constants.ErrorAlertDialog(act, "提示", strMsg,
                                    null, "確定", null, null);
                        }
                    } catch (Exception e) {
                        Log.e("requestLogout", "json" + e.toString());
                    }
                } else if (s == RequestStatus.NoNetworkConnection || s == RequestStatus.Fail) {
                    dialog.cancel();
                    Constants.ErrorAlertDialog(act, "提示", "請確認您的網路連線狀態!",
                            null, "確定", null, null);
                }
            }
        });
        handler.request(obj);
    }
}
