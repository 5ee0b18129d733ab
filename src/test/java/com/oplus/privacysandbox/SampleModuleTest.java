package com.oplus.privacysandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.RemoteException;
import android.system.virtualmachine.VirtualMachine;

import com.oplus.privacysandbox.rus.associate.SampleModule;
import com.oplus.securepay.ISampleStart;
import com.oplus.securepay.ISampleStateCallback;

import host.RomUpdateProvider;
import host.SampleProvider;
import host.ShadowCallingIdentity;
import host.ShadowVirtualMachine;

import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

/**
 * The sample module: the secure-pay app's sample PA installed on request, connected and told the
 * associated apps; then the associate rules counting the PA's failure reports per app and day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCallingIdentity.class)
public class SampleModuleTest {
    static final String PAY = "com.coloros.securepay", WALLET = "com.test.wallet", BANK = "com.test.bank";
    static final int PAY_UID = 10070;
    Application app;
    SampleProvider pay;
    RomUpdateProvider rus;

    @Before
    public void setUp() throws Exception {
        restart();
        app = RuntimeEnvironment.getApplication();
        rus = Robolectric.setupContentProvider(RomUpdateProvider.class, RomUpdateProvider.AUTHORITY);
        pay = Robolectric.setupContentProvider(SampleProvider.class, SampleProvider.AUTHORITY);
        // this app and the secure-pay app (which declares the sample provider) are signed
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        self.signingInfo = new SigningInfo();
        shadowOf(self.signingInfo).setSignatures(new Signature[] {new Signature(self.packageName.getBytes())});
        Device.install(PAY, PAY_UID, PAY.getBytes());
        ProviderInfo provider = new ProviderInfo();
        provider.authority = SampleProvider.AUTHORITY;
        provider.packageName = PAY;
        provider.name = SampleProvider.class.getName();
        shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
    }

    /** A new process of this app (and the end of a test): the VM stopped, process-wide state dropped. */
    @After
    public void restart() throws Exception {
        VirtualMachine vm = ShadowVirtualMachine.running() != null ? Device.vm() : null;
        Device.reset();
        // the stopped VM's callback belonged to the process that is gone
        if (vm != null) {
            vm.clearCallback();
        }
        SampleModule.instance = null;
    }

    static String finger(String packageName) throws Exception {
        return PaArchive.hex(PaArchive.sha256(packageName.getBytes()));
    }

    /**
     * The remote config: grants the client and the secure-pay app, and lists the associated apps:
     * the wallet (on a sample failure: the sample provider, limit 2, and its own provider) and
     * the bank (the sample provider, limit 0: none).
     */
    void config() throws Exception {
        String ability = "{\"componentType\":\"ContentProvider\",\"authorities\":\"%s\",\"method\":"
                + "\"method_wake\",\"arg\":\"%s\",\"associateCountLimit\":%d}";
        String json = "{\"grantList\":{\"version\":1,\"list\":["
                + "{\"apkName\":\"" + Device.APP + "\",\"apkFinger\":\"" + finger(Device.APP) + "\"},"
                + "{\"apkName\":\"" + PAY + "\",\"apkFinger\":\"" + finger(PAY) + "\"},"
                + "{\"apkName\":\"" + WALLET + "\",\"apkFinger\":\"00\",\"associateAbility\":["
                + String.format(ability, SampleProvider.AUTHORITY, WALLET, 2) + ","
                + String.format(ability, WALLET + ".provider", WALLET, 0) + "]},"
                + "{\"apkName\":\"" + BANK + "\",\"apkFinger\":\"00\",\"associateAbility\":["
                + String.format(ability, SampleProvider.AUTHORITY, BANK, 0) + "]}]}}";
        RusConfigTest.put(rus, json);
    }

    /** The sample PA archive, signed for the secure-pay app, its classes compiled from stubs/pa. */
    byte[] samplePa(long versionCode) throws Exception {
        PaArchive pa = new PaArchive();
        pa.paId = "com.securepay.sample.secApp";
        pa.versionCode = versionCode;
        pa.extra.putAll(PaArchive.compile("stubs/pa/com/oplus/securepay"));
        pa.permissionJson = "{\"paId\":\"" + pa.paId + "\",\"version\":1,\"abilities\":[{\"name\":"
                + "\"com.oplus.securepay.ISampleStart\",\"flags\":\"android|microdroid\",\"certs\":[\""
                + finger(app.getPackageName()) + "\"]}]}";
        return pa.build(PAY, finger(PAY));
    }

    /** The client app's sandbox, from the provider as the client calls it. */
    ISandbox client() {
        ShadowBinder.setCallingUid(Device.UID);
        return ISandbox.Stub.asInterface(app.getContentResolver()
                .call("com.oplus.privacysandbox", "getSdk", null, null).getBinder("sdk"));
    }

    /** The client app registers its listener; the module's connection reaches the PA's service. */
    Object connect() throws Exception {
        client().setEventListener(new Device.Listener());
        Device.await(() -> SampleModule.instance != null && SampleModule.instance.moduleState.state == 3);
        return Sandbox.sRemoteBinderDelegateMaps.get(SampleModule.instance.connectCallback).remoteBinder.binderRef;
    }

    static Set<String> registered(Object service) throws Exception {
        return Set.of(((String) service.getClass().getField("apps").get(service)).split(","));
    }

    /** The PA reports a failed start for the app; false if the app is not registered with it. */
    static boolean fail(Object service, String app) throws Exception {
        return (boolean) service.getClass().getMethod("fail", int.class, String.class).invoke(service, 1, app);
    }

    /** The arguments of the secure-pay provider's calls of the method. */
    List<String> calls(String method) {
        return pay.calls.stream().filter(c -> c.startsWith(method + " ")).map(c -> c.substring(method.length() + 1))
                .collect(Collectors.toList());
    }

    @Test
    public void setEventListenerInstallsConnectsAndRegistersTheSamplePa() throws Exception {
        config();
        pay.archive = samplePa(1012);
        Device.start(80);
        Object service = connect();
        assertEquals("method_start_sample com.oplus.privacysandbox", pay.calls.get(0));
        assertEquals(PAY + "/com.securepay.sample.secApp/1012", pay.installResult);
        assertEquals(Set.of(WALLET, BANK), registered(service));
    }

    @Test
    public void failuresCallTheAssociatedProviderUntilTheLimitDropsTheApp() throws Exception {
        config();
        pay.archive = samplePa(1012);
        Device.start(80);
        Object service = connect();
        for (int i = 0; i < 3; i++) {
            assertTrue(fail(service, WALLET));
            assertTrue(fail(service, BANK));
        }
        // the wallet's third failure is past its limit of 2: no call, and the PA is told the rest
        assertEquals(List.of(WALLET, BANK, WALLET, BANK, BANK), calls("method_wake"));
        assertEquals(Set.of(BANK), registered(service));
        assertFalse(fail(service, WALLET));
    }

    @Test
    public void countsHoldForTheDayAcrossARestartAndStartAgainTheNextDay() throws Exception {
        config();
        pay.archive = samplePa(1012);
        Device.start(80);
        Object service = connect();
        for (int i = 0; i < 3; i++) {
            fail(service, WALLET);
        }
        fail(service, BANK);
        restart();
        assertEquals(Set.of(BANK), registered(connect()));
        SharedPreferences prefs = app.getSharedPreferences("associate_prefs", 0);
        prefs.edit().putLong("first_call_time", Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1).commit();
        restart();
        service = connect();
        assertEquals(Set.of(WALLET, BANK), registered(service));
        fail(service, WALLET);
        fail(service, WALLET);
        assertEquals(Set.of(WALLET, BANK), registered(service));
        assertEquals(List.of(WALLET, WALLET, BANK, WALLET, WALLET), calls("method_wake"));
        // the sample was started once that day
        assertEquals(List.of("com.oplus.privacysandbox"), calls("method_start_sample"));
    }

    @Test
    public void theModuleStartsOverAfterAMissingProviderOrARefusedRegistration() throws Exception {
        config();
        pay.archive = samplePa(1012);
        ProviderInfo provider = shadowOf(app.getPackageManager())
                .removeProvider(new ComponentName(PAY, SampleProvider.class.getName()));
        Device.start(80);
        client().setEventListener(new Device.Listener());
        Device.awaitJoined();
        shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
        assertEquals(Set.of(WALLET, BANK), registered(connect()));
        SampleModule module = SampleModule.instance;
        module.moduleState.state = 2;
        module.connectCallback.onSuccess(null, new ISampleStart.Stub() {
            @Override
            public void registerStartStatus(ISampleStateCallback callback, String appNames) throws RemoteException {
                throw new RemoteException("refused");
            }
        });
        assertEquals(1, module.moduleState.state);
    }

    @Test
    public void aSamplePaBelowTheVersionFloorIsReplacedBeforeTheConnection() throws Exception {
        config();
        Device.start(80);
        // an older sample PA of the secure-pay app, and today's start call already made
        pay.archive = samplePa(1011);
        pay.call("method_start_sample", PAY, null);
        Device.await(() -> pay.installResult != null);
        app.getSharedPreferences("samplemod_sp", 0).edit()
                .putLong("call_sample_once_timestamp", System.currentTimeMillis()).commit();
        pay.archive = samplePa(1012);
        connect();
        assertEquals(PAY + "/com.securepay.sample.secApp/1012", pay.installResult);
        assertEquals(List.of(PAY, "com.oplus.privacysandbox"), calls("method_start_sample"));
    }
}
