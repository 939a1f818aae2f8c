package com.yanzhenjie.permission.d;

import android.content.Context;
import android.util.Log;

import com.yanzhenjie.permission.PermissionActivity;
import com.yanzhenjie.permission.a.i;
import com.yanzhenjie.permission.a.l;
import com.yanzhenjie.permission.a.s;
import com.yanzhenjie.permission.f_2;
import com.yanzhenjie.permission.g;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>Request the permissions.</p>
 */
class c implements PermissionActivity.a_2, e, g {

    /**
     * The delayed call in a() schedules c() on this shared instance.
     */
    private static final com.yanzhenjie.permission.f.a_2 a = new com.yanzhenjie.permission.f.a_2();

    private static final l b = new s();
    private static final l c_3 = new i();

    private com.yanzhenjie.permission.e.b_2 d;

    private String[] e;
    private String[] i;
    private com.yanzhenjie.permission.a_2<List<String>> g;
    private com.yanzhenjie.permission.a_2<List<String>> h;
    /**
     * The default handler shows no prompt and calls b() on the executor it gets. c_() passes this
     * object, so the request starts at once.
     */
    private f_2<List<String>> f = new f_2<List<String>>() {
        @Override
        public void a(Context context, List<String> data, g executor) {
            executor.b();
        }
    };

    c(com.yanzhenjie.permission.e.b_2 source) {
        this.d = source;
    }

    @Override
    public e a(String... permissions) {
        this.e = permissions;
        return this;
    }

    @Override
    public e a(com.yanzhenjie.permission.a_2<List<String>> granted) {
        this.g = granted;
        return this;
    }

    @Override
    public e b(com.yanzhenjie.permission.a_2<List<String>> denied) {
        this.h = denied;
        return this;
    }

    @Override
    public void c_() {
        // Only permissions that checker b does not report as granted are requested. They are kept
        // in i because b() and the activity need them later.
        List<String> needRequestPermissionList = a(b, d, e);
        i = needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]);
        if (i.length > 0) {
            // If any of these needs a rationale, the request goes through f, which decides when to
            // call b().
            List<String> deniedPermissionList = a(d, i);
            if (deniedPermissionList.size() > 0) {
                // These need to provide a prompt.
                f.a(d.a(), deniedPermissionList, this);
            } else {
                // Don't need to explain, initiate a request.
                b();
            }
        } else {
            // Nothing to request, check and report the result.
            c();
        }
    }

    /**
     * Execute now.
     */
    @Override
    public void b() {
        // i is filled in c_(), so this must run after c_().
        PermissionActivity.a(d.a(), i, this);
    }

    /**
     * Reports the result after a short delay.
     */
    @Override
    public void a() {
        // The result is checked 100 ms later, not at once.
        a.a(new Runnable() {
            @Override
            public void run() {
                c.this.c();
            }
        }, 100L); // 100ms delay
    }

    /**
     * Checks the permissions again and reports them as granted or denied.
     */
    private void c() {
        // This checks every requested permission in e, not just i, with checker c_3. Permissions
        // that were already granted are included in the result.
        List<String> deniedPermissionList = a(c_3, d, e);
        if (deniedPermissionList.isEmpty()) {
            d();
        } else {
            a(deniedPermissionList);
        }
    }

    /**
     * Callback permission is granted.
     */
    private void d() {
        if (g != null) {
            // Reports every requested permission as granted.
            List<String> grantedPermissions = Arrays.asList(e);
            try {
                g.a(grantedPermissions);
            } catch (Exception e) {
                // An exception from the granted callback is logged. The same list then goes to the
                // denied callback, if one is set.
                Log.e("AndPermission", "Please check the onGranted() method body for bugs.", e);
                if (h != null) {
                    h.a(grantedPermissions);
                }
            }
        }
    }

    /**
     * Callback permission is denied.
     */
    private void a(List<String> deniedPermissions) {
        if (h != null) {
            h.a(deniedPermissions);
        }
    }

    /**
     * Returns the permissions the checker does not report as granted.
     *
     * @param checker     {@link l}.
     * @param source      source.
     * @param permissions permissions to check.
     */
    private static List<String> a(l checker,
                                  com.yanzhenjie.permission.e.b_2 source,
                                  String... permissions) {
        // Capacity 1 only sizes the first array; the list grows as needed. Returns an empty list
        // when every permission passes.
        List<String> permissionList = new ArrayList<>(1);
        for (String permission : permissions) {
            if (!checker.a(source.a(), permission))
                permissionList.add(permission);
        }
        return permissionList;
    }

    /**
     * Returns the permissions that need a rationale.
     *
     * @param source      source.
     * @param permissions permissions to check.
     */
    private static List<String> a(com.yanzhenjie.permission.e.b_2 source, String... permissions) {
        // Returns an empty list when none of the permissions needs a rationale.
        List<String> permissionList = new ArrayList<>(1);
        for (String permission : permissions) {
            if (source.a(permission))
                permissionList.add(permission);
        }
        return permissionList;
    }
}
