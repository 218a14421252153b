// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which no registry serves: only what the app calls.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A fragment without a view that asks the system for permissions and hands on its answers. */
public class RxPermissionsFragment extends Fragment {
    private static final int REQUEST_CODE = 42;
    private final Map<String, PublishSubject<Permission>> pending = new HashMap<>();

    Observable<Permission> request(String[] permissions) {
        List<Observable<Permission>> answers = new ArrayList<>();
        List<String> ask = new ArrayList<>();
        for (String p : permissions) {
            // A permission that the system has revoked by policy is still asked for here, unlike
            // the library, which answers it as denied without asking.
            if (ContextCompat.checkSelfPermission(requireContext(), p) == PackageManager.PERMISSION_GRANTED) {
                answers.add(Observable.just(new Permission(p, true, false)));
                continue;
            }
            PublishSubject<Permission> subject = pending.get(p);
            if (subject == null) {
                subject = PublishSubject.create();
                pending.put(p, subject);
                ask.add(p);
            }
            answers.add(subject);
        }
        if (!ask.isEmpty()) requestPermissions(ask.toArray(new String[0]), REQUEST_CODE);
        return Observable.concat(answers);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) return;
        for (int i = 0; i < permissions.length; i++) {
            PublishSubject<Permission> subject = pending.remove(permissions[i]);
            if (subject == null) continue;
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            subject.onNext(new Permission(permissions[i], granted, shouldShowRequestPermissionRationale(permissions[i])));
            subject.onComplete();
        }
    }
}
