/*
 * Reads every certificate from the Android CA key store on each refresh, turns each one into a PEM
 * text block, and hands the list to the common library on report only when the set has changed.
 * refresh builds certificateEntries and a joined text of all blocks, which it compares with
 * previousCertificates. report snapshots the entries under the lock, sends them, then empties
 * them. A single lazily created instance is shared.
 */
package com.garrobex.security.mtd.datacollection;

import com.solmetro.gd.logging.TraceLog;
import com.solmetro.gd.diagnostics.DebugLog;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;

final class CaCertificatesCollector extends PeriodicSensor
{
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static CaCertificatesCollector instance = null;
    /**
     * Joined PEM text from the last refresh that found a change; it starts empty, so the first
     * non-empty read always counts as a change.
     */
    private String previousCertificates = "";
    private String currentCertificates = "";
    /**
     * One map per certificate with the single key certificateData; emptied after each report and
     * whenever a refresh finds no change.
     */
    private ArrayList<HashMap<String, String>> certificateEntries = new ArrayList();

    private CaCertificatesCollector()
    {
        this.sensorType = SensorId.CA_CERTIFICATES_SENSOR.getId();
        new ArrayList<>();
    }

    static CaCertificatesCollector getInstance()
    {
        if(instance == null) {
            instance = new CaCertificatesCollector();
        }

        return instance;
    }

    @Override
    public final SensorTask createTask() { return new CaCertificatesCollectorTask(this); }

    @Override
    public final void refresh()
    {
        TraceLog.log("DCCC", "");
        // A disabled sensor leaves the existing entries untouched.
        if(this.enabled) {
            super.refresh();
            synchronized(this) {
                // Reset before reading so entries from an earlier refresh never mix with this one.
                this.certificateEntries = new ArrayList();
                this.currentCertificates = "";
            }

            try {
                KeyStore ks = KeyStore.getInstance("AndroidCAStore");
                if(ks != null) {
                    // A null stream and null password are how this store is opened; it supplies
                    // its own content.
                    ks.load(null, null);
                    Enumeration e = ks.aliases();

                    while(e.hasMoreElements()) {
                        String certificateAlias = (String)e.nextElement();
                        X509Certificate certificate = (X509Certificate)ks.getCertificate(certificateAlias);
                        byte[] certificateData = certificate.getEncoded();
                        // The MIME encoder wraps the Base64 text into 76-character lines, giving
                        // each entry the usual PEM layout.
                        String certificatePEM = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificateData) + "\n-----END CERTIFICATE-----";
                        HashMap newCert = new HashMap();
                        newCert.put("certificateData", certificatePEM);
                        this.certificateEntries.add(newCert);
                        // The joined text serves only as a comparison key for change detection.
                        this.currentCertificates += certificatePEM;
                    }
                }
            } catch (IOException | KeyStoreException | CertificateException | NoSuchAlgorithmException | ArrayIndexOutOfBoundsException loadError) {
                // Entries added before the error are kept and take part in the change check below.
                DebugLog.logException("DCCC", "", loadError);
            }

            // Only a changed certificate set is kept for reporting.
            synchronized(this) {
                // Example: an unchanged store yields the same joined text, so the entries are
                // dropped and report sends nothing; an empty store also sends nothing.
                if(this.currentCertificates.length() > 0 && !this.currentCertificates.equals(this.previousCertificates)) {
                    this.previousCertificates = this.currentCertificates;
                } else {
                    this.certificateEntries = new ArrayList();
                }
            }
        }
    }

    @Override
    public final void report() {
        TraceLog.log("DCCC", "");
        boolean hasData;
        Object[] events;
        synchronized(this) {
            // The flag and a snapshot array are taken together under the lock, so the send below
            // works on a copy even if refresh runs meanwhile.
            hasData = !this.certificateEntries.isEmpty() && this.enabled;
            events = this.certificateEntries.toArray();
        }

        if(hasData) {
            SensorBase.commonLib.commonLibInjectData(this.collectionTime, "deviceCACertificates", events);
            synchronized(this) {
                // Clearing after the send means each changed set goes out once; lastSentTime
                // records which collection was delivered.
                this.certificateEntries = new ArrayList();
                this.lastSentTime = this.collectionTime;
            }
        }

    }

    private static final class CaCertificatesCollectorTask extends SensorTask
    {
        private CaCertificatesCollectorTask(Sensor sensor)
        {
            super(sensor);
        }
    }
}
