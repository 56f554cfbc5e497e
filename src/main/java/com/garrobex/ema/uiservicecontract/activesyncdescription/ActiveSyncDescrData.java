/*
 * Carries seventeen string values, named for a sync account's connection settings, across a
 * process or component boundary inside an Android Parcel. The sender fills an instance through the
 * setters, and the platform then calls writeToParcel. On the receiving side, CREATOR passes the
 * parcel to the protected constructor, which rebuilds an equal copy. The two halves are linked
 * only by writing and reading the fields in the same fixed order. Nothing is validated, and every
 * field may be null.
 */
package com.garrobex.ema.uiservicecontract.activesyncdescription;

import android.os.Parcel;
import android.os.Parcelable;

public class ActiveSyncDescrData implements Parcelable {
    /**
     * Entry point the platform uses to rebuild instances: createFromParcel hands the parcel to the
     * protected constructor, and newArray only allocates an array of nulls for typed-array reads.
     */
    public static final Creator<ActiveSyncDescrData> CREATOR = new Creator<ActiveSyncDescrData>() {
        @Override
        public ActiveSyncDescrData createFromParcel(Parcel in) {
            return new ActiveSyncDescrData(in);
        }

        @Override
        public ActiveSyncDescrData[] newArray(int size) {
            return new ActiveSyncDescrData[size];
        }
    };

    /**
     * All fields are strings, even ones like port and ssl, so no parsing or range checking happens
     * here. Any of them may be null, because Parcel.writeString and readString carry null through
     * unchanged.
     */
    private String name;
    private String version;
    private String host;
    private String domain;
    private String user;
    private String password;
    private String certificate;
    private String account;
    private String port;
    private String path;
    private String status;
    private String profile;
    private String sync;
    private String folder;
    private String ssl;
    private String tasks;
    private String server;

    /**
     * Empty instance for the sending side; every field stays null until its setter is called.
     */
    public ActiveSyncDescrData(){

    }

    /**
     * Reads the values back in exactly the order writeToParcel wrote them. A parcel carries no
     * field names, so swapping two reads or two writes would silently put, for example, the host
     * string into domain.
     */
    protected ActiveSyncDescrData(Parcel in) {
        name = in.readString();
        version = in.readString();
        host = in.readString();
        domain = in.readString();
        user = in.readString();
        password = in.readString();
        certificate = in.readString();
        account = in.readString();
        port = in.readString();
        path = in.readString();
        status = in.readString();
        profile = in.readString();
        sync = in.readString();
        folder = in.readString();
        ssl = in.readString();
        tasks = in.readString();
        server = in.readString();
    }

    public String getProfile() {
        return profile;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTasks() {
        return tasks;
    }

    public String getName() {
        return name;
    }

    public String getPort() {
        return port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getSsl() {
        return ssl;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTasks(String tasks) {
        this.tasks = tasks;
    }

    public String getServer() {
        return server;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setSsl(String ssl) {
        this.ssl = ssl;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setSync(String sync) {
        this.sync = sync;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /**
     * Zero tells the platform the parcel holds no file descriptors, which matches what is written
     * here, since only strings are written.
     */
    public int describeContents() {
        return 0;
    }

    public String getStatus() {
        return status;
    }

    public String getDomain() {
        return domain;
    }

    public String getCertificate() {
        return certificate;
    }

    public String getFolder() {
        return folder;
    }

    public String getVersion() {
        return version;
    }

    public String getPassword() {
        return password;
    }

    public String getPath() {
        return path;
    }

    public String getHost() {
        return host;
    }

    public String getUser() {
        return user;
    }

    public String getSync() {
        return sync;
    }

    public String getAccount() {
        return account;
    }

    /**
     * Writes the seventeen strings in a fixed order, name first and server last. Adding a field
     * means adding it at the same position here and in the Parcel constructor.
     */
    public void writeToParcel(Parcel out, int i) {
        out.writeString(name);
        out.writeString(version);
        out.writeString(host);
        out.writeString(domain);
        out.writeString(user);
        out.writeString(password);
        out.writeString(certificate);
        out.writeString(account);
        out.writeString(port);
        out.writeString(path);
        out.writeString(status);
        out.writeString(profile);
        out.writeString(sync);
        out.writeString(folder);
        out.writeString(ssl);
        out.writeString(tasks);
        out.writeString(server);
    }
}
