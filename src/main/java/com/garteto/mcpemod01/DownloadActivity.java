/*
 * Offers two files for download, each reached by watching a rewarded ad or by waiting through a
 * countdown. The chosen file is then fetched from Firebase Storage with the system DownloadManager
 * and opened when the download completes. Each path first checks the storage write permission and
 * whether the package in packageMinecraft is installed; if not, it asks for the permission or
 * shows a dialog. The countdown runs on one shared Timer whose tasks call alteraNome, which
 * advances countTimer and updates the wait buttons through runOnUiThread. On the ad path,
 * watchedAd is set when the reward is earned and decides whether the download dialog appears when
 * the ad closes. waitOption and downloadPart carry the user's last choice across the asynchronous
 * permission request.
 */
package com.garteto.mcpemod01;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadActivity extends AppCompatActivity {

    /**
     * Which file, 1 or 2, the ad path or Download is working on; onRequestPermissionsResult and
     * the ad dialog read it to pick which rewarded ad to show.
     */
    public int downloadPart;

    private Button btDownload, btDownloadAds, btDownloadAds2,btDownload2;
    private int permissionCheck;
    private FirebaseStorage storage;
    private StorageReference storageRef;
    private StorageReference pathReference;
    /**
     * Id returned by the last DownloadManager enqueue; the completion receiver acts only on a
     * broadcast carrying this id, so an earlier download that finishes after a newer one was
     * enqueued is not opened.
     */
    private long downloadID;
    private File downloadedMod;
    private Uri uriDestination;
    private VideoView videoView;

    /**
     * Rewarded ads for the two ad buttons; each is replaced by a new, loading object after it
     * closes, or when a show is attempted before loading has finished.
     */
    private RewardedAd rewardedAd,rewardedAd2;
    private String rewardAdId = "ca-app-pub-0000000000000000/0000000000";
    private String rewardAdId2 = "ca-app-pub-0000000000000000/1111111111";
    private AdView mAdView;

    /**
     * Request code passed to requestPermissions and compared again in onRequestPermissionsResult;
     * the two must stay equal for the result to be handled.
     */
    private final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private String pathFile, directoryDownload = Environment.DIRECTORY_DOWNLOADS;
    /**
     * Name and extension pairs used both to build the storage path in Download and to build the
     * saved file name in DownloadFiles.
     */
    private String nomeMod = "Wolf Armor", extensionMod = ".mcaddon",nomeMod2 = "2", extensionMod2 = ".mcpack";
    private String packageMinecraft = "com.mojang.minecraftpe";

    /**
     * Set true only by onUserEarnedReward and reset after each close or failed showing, so the
     * download dialog appears only when the reward was earned during that showing.
     */
    private boolean watchedAd = false;

    /**
     * Delay in milliseconds between countdown steps; steps 1 to 5 each wait this long, so the
     * whole wait is 5 × 60000 = 300000 ms.
     */
    private int timeToDownload = 60000;
    /**
     * One Timer, created in loadAd and cancelled in onDestroy; all countdown tasks run on its
     * single background thread, one after another.
     */
    private Timer timer;
    /**
     * Countdown step from 0 to 5, where 0 means idle; it is advanced on the timer thread and reset
     * to 0 when the last step runs or the buttons are restored.
     */
    private int countTimer;
    // The countdown (1 or 2) whose button was tapped last, or 0 after an ad button. It says what
    // goes on once the permission is granted.
    private int waitOption;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        // loadUI must run first because it binds the views that loadAd and the listeners below
        // use.
        loadUI();
        countTimer = 0;

        // The receiver stays registered for the whole life of the activity and is removed again in
        // onDestroy.
        registerReceiver(onDownloadComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // isPermitted reads it again at each tap, since the user may grant the permission later.
        permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        storage = FirebaseStorage.getInstance();
        // Root reference; Download resolves each file path as a child of it.
        storageRef = storage.getReference();

        // Also creates the countdown Timer, so it must run before any download button can start a
        // countdown.
        loadAd();


        btDownloadAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadPart = 1;
                waitOption = 0;
                // Permission is checked first; with the permission but without the package
                // installed, the dialog still lets the user continue through its negative button.
                if (isPermitted() && appInstalledOrNot(packageMinecraft)) {
                    showRewardVideo();
                } else if (!isPermitted()) {
                    solicitPermission();
                } else {
                    createDialogAds(getString(R.string.titleDialog), getString(R.string.descriptionDialog), getString(R.string.positiveBt), getString(R.string.negativeBt));
                }
            }
        });
        btDownloadAds2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadPart = 2;
                waitOption = 0;
                if (isPermitted() && appInstalledOrNot(packageMinecraft)) {
                    showRewardVideo2();
                } else if (!isPermitted()) {
                    solicitPermission();
                } else {
                    // The dialog here continues with the second rewarded ad when its negative
                    // button is used.
                    createDialogAds(getString(R.string.titleDialog), getString(R.string.descriptionDialog), getString(R.string.positiveBt), getString(R.string.negativeBt));
                }
            }
        });


        btDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waitOption = 1;
                // A tap while a countdown runs (countTimer not 0) matches no branch and does
                // nothing.
                if (isPermitted() && appInstalledOrNot(packageMinecraft) && countTimer == 0) {
                    criaTarefaDownload(0, 1);
                } else if (!isPermitted()) {
                    solicitPermission();
                }  else if(!appInstalledOrNot(packageMinecraft)){
                    // The option passed on lets the dialog start this same countdown if the user
                    // chooses to continue.
                    createDialog(getString(R.string.titleDialog), getString(R.string.descriptionDialog), getString(R.string.positiveBt), getString(R.string.negativeBt), 1);
                }
            }
        });
        btDownload2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waitOption = 2;
                if (isPermitted() && appInstalledOrNot(packageMinecraft) && countTimer == 0) {
                    criaTarefaDownload(0, 2);
                } else if (!isPermitted()) {
                    solicitPermission();
                }  else if(!appInstalledOrNot(packageMinecraft)){
                    createDialog(getString(R.string.titleDialog), getString(R.string.descriptionDialog), getString(R.string.positiveBt), getString(R.string.negativeBt), 2);
                }
            }
        });

        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the video screen only while the clip is stopped at position 0, that is,
                // before playback has started.
                if (!videoView.isPlaying() && videoView.getCurrentPosition() == 0) {
                    Intent intent = new Intent(DownloadActivity.this, VideoActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the video's playback resources while the screen is hidden.
        videoView.suspend();
    }

    /**
     * Queues one countdown step on the shared timer after atraso milliseconds, where 0 runs it at
     * once; each step then queues the next.
     */
    private void criaTarefaDownload(int atraso, final int option) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                alteraNome(option);
            }
        }, atraso);
    }

    // Contagem regressiva: a cada etapa atualiza o texto dos botões e agenda a próxima; no fim libera o download
    private void alteraNome(final int option) {
        // Trace for a tap on button 1: step 0 runs at once, puts the first countdown label on
        // button 1 and the wait label on button 2, and queues step 1 for 60000 ms later. Steps 1
        // to 4 do the same with the next label, and step 5 runs 300000 ms after the tap.
        switch (countTimer) {
            case 0:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (option == 1) {
                            // Both buttons are disabled here and stay so until prepareButtonWait
                            // re-enables them after the final dialog.
                            buttonWaitEdit(getString(R.string.btDownload5), false, option);
                            buttonWaitEdit(getString(R.string.btWaitToDownload2), false, 2);
                        } else {
                            buttonWaitEdit(getString(R.string.bt2Download5), false, option);
                            buttonWaitEdit(getString(R.string.btWaitToDownload), false, 1);
                        }
                    }
                });
                // Incremented on the timer thread before the next step is queued, so that the next
                // run takes the following case.
                countTimer++;
                criaTarefaDownload(timeToDownload, option);
                break;
            case 1:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (option == 1) {
                            buttonWaitEdit(getString(R.string.btDownload4), false, option);
                            buttonWaitEdit(getString(R.string.btWaitToDownload2), false, 2);
                        } else {
                            buttonWaitEdit(getString(R.string.bt2Download4), false, option);
                            buttonWaitEdit(getString(R.string.btWaitToDownload), false, 1);
                        }
                    }
                });
                countTimer++;
                criaTarefaDownload(timeToDownload, option);
                break;
            case 2:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (option == 1) {
                            buttonWaitEdit(getString(R.string.btDownload3), false, option);
                            buttonWaitEdit(getString(R.string.btWaitToDownload2), false, 2);
                        } else {
                            buttonWaitEdit(getString(R.string.bt2Download3), false, option);
                            buttonWaitEdit(getString(R.string.btWaitToDownload), false, 1);
                        }
                    }
                });
                countTimer++;
                criaTarefaDownload(timeToDownload, option);
                break;
            case 3:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (option == 1) {
                            buttonWaitEdit(getString(R.string.btDownload2), false, option);
                            buttonWaitEdit(getString(R.string.btWaitToDownload2), false, 2);
                        } else {
                            buttonWaitEdit(getString(R.string.bt2Download2), false, option);
                            buttonWaitEdit(getString(R.string.btWaitToDownload), false, 1);
                        }
                    }
                });
                countTimer++;
                criaTarefaDownload(timeToDownload, option);
                break;
            case 4:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (option == 1) {
                            buttonWaitEdit(getString(R.string.btDownload1), false, option);
                            buttonWaitEdit(getString(R.string.btWaitToDownload2), false, 2);
                        } else {
                            buttonWaitEdit(getString(R.string.bt2Download1), false, option);
                            buttonWaitEdit(getString(R.string.btWaitToDownload), false, 1);
                        }
                    }
                });
                countTimer++;
                criaTarefaDownload(timeToDownload, option);
                break;
            case 5:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (option == 1) {
                            buttonWaitEdit(getString(R.string.btDownload0), false, option);
                            buttonWaitEdit(getString(R.string.btWaitToDownload2), false, 2);
                        } else {
                            buttonWaitEdit(getString(R.string.bt2Download0), false, option);
                            buttonWaitEdit(getString(R.string.btWaitToDownload), false, 1);
                        }
                        // Built inside runOnUiThread because a dialog must be created on the UI
                        // thread, not on the timer thread.
                        new AlertDialog.Builder(DownloadActivity.this)
                                .setTitle(getString(R.string.downloadTitle))
                                .setMessage(getString(R.string.downloadDescription))
                                .setPositiveButton(getString(R.string.downloadBt), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        // Download only starts the storage URL lookup;
                                        // DownloadManager fetches the file later.
                                        Download(option);
                                        prepareButtonWait();
                                    }
                                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                prepareButtonWait();

                            }
                        }).create()
                                .show();
                    }
                });
                // Reset at once on the timer thread, before the dialog closes; prepareButtonWait
                // sets it to 0 again afterwards.
                countTimer = 0;
                break;
        }
    }

    /**
     * Returns both wait buttons to their idle label and enabled state and clears the countdown
     * step.
     */
    private void prepareButtonWait(){
        countTimer = 0;
        buttonWaitEdit(getString(R.string.btWaitToDownload), true, 1);
        buttonWaitEdit(getString(R.string.btWaitToDownload2), true, 2);
    }

    /**
     * Returns true when getPackageInfo finds the package named by uri; a NameNotFoundException
     * means it is not installed.
     */
    private boolean appInstalledOrNot(String uri){
        PackageManager packageManager = getPackageManager();
        boolean appInstalled = false;
        try{
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        }catch (PackageManager.NameNotFoundException e){
            appInstalled = false;
        }
        return appInstalled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(onDownloadComplete);
        // Stops a countdown under way, so that it shows no dialog once the screen is gone.
        timer.cancel();
    }

    /**
     * The answer arrives later in onRequestPermissionsResult, which resumes the action saved in
     * waitOption or downloadPart.
     */
    private void solicitPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Reads the current grant state into permissionCheck.
     */
    private boolean isPermitted() {
        permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    private void loadAd() {
        timer = new Timer();
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        loadRewardVideo();
        // The second rewarded ad is loaded only when its button is visible in the layout;
        // otherwise rewardedAd2 is not assigned here.
        if (btDownloadAds2.getVisibility() == View.VISIBLE) {
            loadRewardVideo2();
        }
    }

    public void loadRewardVideo() {
        rewardedAd = createAndLoadRewardedAd();
    }
    public void loadRewardVideo2() {
        rewardedAd2 = createAndLoadRewardedAd2();
    }
    /**
     * Returns the ad at once while it loads in the background. On success the callback enables
     * button 1; on failure it shows the error label and starts a fresh load straight away, with no
     * delay and no limit on attempts.
     */
    public RewardedAd createAndLoadRewardedAd() {
        RewardedAd rewardedAd = new RewardedAd(this, rewardAdId);
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                buttonAdsEdit(getString(R.string.btAssistir), true, 1);
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                buttonAdsEdit(getString(R.string.btErro), false, 1);
                loadRewardVideo();
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        return rewardedAd;
    }
    /**
     * Same as createAndLoadRewardedAd, but for the second ad unit and button 2.
     */
    public RewardedAd createAndLoadRewardedAd2() {
        RewardedAd rewardedAd = new RewardedAd(this, rewardAdId2);
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                buttonAdsEdit(getString(R.string.btAssistir2), true, 2);
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                buttonAdsEdit(getString(R.string.btErro2), false, 2);
                loadRewardVideo2();
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        return rewardedAd;
    }
    private void loadUI() {
        btDownloadAds = findViewById(R.id.btDownloadAds);
        btDownloadAds2 = findViewById(R.id.btDownloadAds2);
        btDownload = findViewById(R.id.btDownload);
        btDownload2 = findViewById(R.id.btDownload2);
        mAdView = findViewById(R.id.adView2);
        videoView = findViewById(R.id.ViewVideo);
        // Needs the buttons found above, since it sets their text and enabled state.
        prepareButtonWait();
        // An ad object that has not been asked to load; loadAd replaces it with one that is
        // loading.
        rewardedAd = new RewardedAd(this, rewardAdId);

    }
    public void buttonWaitEdit(final String texto, final boolean habilitado, final int tipo) { // 1 para btDownload, outro valor para btDownload2
        // Posted to the UI thread because alteraNome calls this from the timer thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tipo == 1) {
                    btDownload.setText(texto);
                    btDownload.setEnabled(habilitado);
                } else {
                    btDownload2.setText(texto);
                    btDownload2.setEnabled(habilitado);
                }
            }
        });
    }
    public void buttonAdsEdit(final String texto, final boolean habilitado, final int tipo) { // 1 para btDownloadAds, outro valor para btDownloadAds2
        // Posted to the UI thread, so it can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tipo == 1) {
                    btDownloadAds.setText(texto);
                    btDownloadAds.setEnabled(habilitado);
                } else {
                    btDownloadAds2.setText(texto);
                    btDownloadAds2.setEnabled(habilitado);
                }
            }
        });
    }
    /**
     * Looks up the storage object for part 1 or 2 and, once its download URL arrives, passes the
     * URL to DownloadFiles; any other value of parte does nothing. For example, parte 2 gives the
     * path "/" + "2" + ".mcpack" = "/2.mcpack".
     */
    public void Download(int parte) {
        downloadPart = parte;
        if (downloadPart == 1) {
            createToast("Clicado: ", downloadPart + "");
            pathReference = storageRef.child("/" + nomeMod + extensionMod);
            pathReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    String url = uri.toString();
                    DownloadFiles(DownloadActivity.this, nomeMod, extensionMod, directoryDownload, url);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // A failed URL lookup only shows the exception text, and no download is
                    // enqueued.
                    createToast("Error: ", exception + "");
                }
            });
        } else if (downloadPart == 2) {
            createToast("Clicado: ", downloadPart + "");
            pathReference = storageRef.child("/" + nomeMod2 + extensionMod2);
            pathReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    String url = uri.toString();
                    DownloadFiles(DownloadActivity.this, nomeMod2, extensionMod2, directoryDownload, url);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    createToast("Error: ", exception + "");
                }
            });
        }
    }

    /**
     * Enqueues url with DownloadManager into the public directory diretoryDownload and records
     * downloadID for the completion receiver. The file name is the current time in milliseconds
     * followed by the name and extension, so repeated downloads of the same part get distinct
     * names.
     */
    public void DownloadFiles(Context context, String nomeModSD, String extensionMod, String diretoryDownload, String url) {

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri Download_Uri = Uri.parse(url);
        DownloadManager.Request req = new DownloadManager.Request(Download_Uri);
        req.allowScanningByMediaScanner();
        // getMimeType can return null when MimeTypeMap knows no type for the URL's extension.
        req.setMimeType(getMimeType(Download_Uri.toString()));
        req.setTitle("Downloading " + nomeModSD);
        req.setDescription("Wait a moment...");
        String cacheName = System.currentTimeMillis() + nomeModSD + extensionMod;
        pathFile = cacheName;
        req.setDestinationInExternalPublicDir(diretoryDownload, cacheName);
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Relative URI built from the directory and file name; it is stored and shown in a toast,
        // but it is not given to DownloadManager.
        Uri pathUri = Uri.parse(diretoryDownload + "/" + pathFile);
        uriDestination = pathUri;
        createToast("Local: ", pathUri.toString());
        // enqueue returns at once with the new id; the transfer itself runs in the DownloadManager
        // service.
        downloadID = manager.enqueue(req);
        createToast("Baixando: ", nomeModSD);
        downloadedMod = new File("Download/" + pathFile);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Continues only when the first result is a grant; a denial, or an empty result from a
        // cancelled request, does nothing.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A countdown tap saved waitOption 1 or 2, and that countdown starts here; an ad
                // tap saved 0, so downloadPart picks which rewarded ad to show.
                if (waitOption != 0) {
                    criaTarefaDownload(0, waitOption);
                } else if (downloadPart == 2) {
                    showRewardVideo2();
                } else {
                    showRewardVideo();
                }
            }
        }

    }

    /**
     * Looks up the download by id and opens it only when its status is STATUS_SUCCESSFUL and it
     * has a local URI; the cursor is closed whether or not a row was found.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        cursor.close();
    }

    /**
     * Rewrites file: URIs as content URIs through the FileProvider with authority packageName +
     * ".provider", which must match a provider declared for the app or getUriForFile throws; URIs
     * with other schemes are used as they are.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                if (attachmentUri.getPath() != null) {
                    File file = new File(attachmentUri.getPath());
                    attachmentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                } else {
                    // With no path, the file URI is still used unchanged for the intent below.
                    createToast("Erro", "");
                }
            }
            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // Lets the app that handles the intent read the content URI.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                // No installed app handles this MIME type, so the user only sees a toast.
                createToast("Error: ", e + "");
            }
        }
    }

    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an id yields -1.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Only the download enqueued last by DownloadFiles is acted on; completions of any
            // other download are ignored.
            if (downloadID == id) {
                createToast("Download completed", "");
                openDownloadedAttachment(context, downloadID);
            }
        }
    };

    /**
     * Derives the type from the extension in the URL and returns null when MimeTypeMap has no type
     * for it.
     */
    private String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mime = null;
        if (extension != null) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mime;
    }

    /**
     * Shown when the permission is granted but the package is not installed. The positive button
     * only closes the dialog, while the negative one continues to the rewarded ad chosen by
     * downloadPart.
     */
    private void createDialogAds(String titulo, String mensagem, String positiveBt, String negativeBt) {
        new AlertDialog.Builder(this)
                .setTitle(titulo)
                .setMessage(mensagem)
                .setPositiveButton(positiveBt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(negativeBt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Without the permission the click goes no further.
                        if (isPermitted()) {
                            dialog.dismiss();
                            if (downloadPart == 2) {
                                showRewardVideo2();
                            } else {
                                showRewardVideo();
                            }
                        }
                    }
                }).create()
                .show();
    }

    /**
     * Countdown counterpart of createDialogAds: the negative button starts the countdown for
     * option, or asks for the permission when it is missing.
     */
    private void createDialog(String titulo, String mensagem, String positiveBt, String negativeBt, final int option) {
        new AlertDialog.Builder(this)
                .setTitle(titulo)
                .setMessage(mensagem)
                .setPositiveButton(positiveBt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(negativeBt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (isPermitted()) {
                            dialog.dismiss();
                            // Delay 0, so the first countdown step runs on the timer thread right
                            // away.
                            criaTarefaDownload(0, option);
                        } else {
                            solicitPermission();
                        }
                    }
                }).create()
                .show();
    }

    /**
     * Shows the first rewarded ad if it has finished loading; otherwise it starts a new load, and
     * the user must tap again once the button is re-enabled.
     */
    public void showRewardVideo() {
        if (rewardedAd.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                }

                @Override
                public void onRewardedAdClosed() {
                    // Only an earned reward leads to the download dialog; closing the ad early
                    // just reloads the ads.
                    if (watchedAd) {
                        new AlertDialog.Builder(DownloadActivity.this)
                                .setTitle(getString(R.string.downloadTitle))
                                .setMessage(getString(R.string.downloadDescription))
                                .setPositiveButton(getString(R.string.downloadBt), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        Download(1);
                                    }
                                }).create()
                                .show();
                    }
                    watchedAd = false;
                    // Both ad buttons are disabled and both ads reloaded, since a rewarded ad
                    // object is shown only once; the load callbacks re-enable each button.
                    buttonAdsEdit(getString(R.string.btLoading), false, 1);
                    buttonAdsEdit(getString(R.string.btLoading), false, 2);
                    loadRewardVideo();
                    loadRewardVideo2();
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem reward) {
                    watchedAd = true;
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    // A failed showing earns nothing, and the error label stays until a reload
                    // succeeds.
                    watchedAd = false;
                    buttonAdsEdit(getString(R.string.btErro), false, 1);
                    loadRewardVideo();
                    loadRewardVideo2();
                }
            };
            rewardedAd.show(this, adCallback);
        } else {
            rewardedAd = createAndLoadRewardedAd();
        }
    }
    /**
     * Mirror of showRewardVideo for the second ad; an earned reward ends in Download(2).
     */
    public void showRewardVideo2() {
        if (rewardedAd2.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                }

                @Override
                public void onRewardedAdClosed() {
                    if (watchedAd) {
                        new AlertDialog.Builder(DownloadActivity.this)
                                .setTitle(getString(R.string.downloadTitle))
                                .setMessage(getString(R.string.downloadDescription))
                                .setPositiveButton(getString(R.string.downloadBt), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        Download(2);
                                    }
                                }).create()
                                .show();
                    }
                    watchedAd = false;
                    buttonAdsEdit(getString(R.string.btLoading), false, 1);
                    buttonAdsEdit(getString(R.string.btLoading), false, 2);
                    loadRewardVideo();
                    loadRewardVideo2();
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem reward) {
                    watchedAd = true;
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    watchedAd = false;
                    buttonAdsEdit(getString(R.string.btErro), false, 2);
                    loadRewardVideo();
                    loadRewardVideo2();
                }
            };
            rewardedAd2.show(this, adCallback);
        } else {
            rewardedAd2 = createAndLoadRewardedAd2();
        }
    }

    /**
     * Shows atributo and mensagem joined with no separator in a short toast.
     */
    public void createToast(String atributo, String mensagem) {
        Toast.makeText(this, atributo + mensagem, Toast.LENGTH_SHORT).show();
    }
}
