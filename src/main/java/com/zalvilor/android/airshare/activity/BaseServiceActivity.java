/*
 * Binds each subclass screen to HotSpotService for its lifetime and calls onServiceReady once the
 * local binder delivers the service. hotSpotService is null until then and again after a
 * disconnect, so subclasses should use it from onServiceReady on.
 */
package com.zalvilor.android.airshare.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.zalvilor.android.airshare.service.HotSpotService;

public abstract class BaseServiceActivity extends BaseActivity implements ServiceConnection
{
    protected HotSpotService hotSpotService;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        bindHotSpotService();
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Binding is requested again when a new intent reaches an existing instance.
        this.bindHotSpotService();
    }
    
    private void bindHotSpotService()
    {
        Intent intent = new Intent(this, HotSpotService.class);
        bindService(intent, this, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unbinds the single connection object, which is this activity itself.
        unbindService(this);
    }
    
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
        // The cast to LocalBinder works only because the service runs in this process and returns
        // its local binder.
        hotSpotService = ((HotSpotService.LocalBinder) iBinder).getService();
        this.onServiceReady();
    }
    
    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
        this.hotSpotService = null;
    }
    
    public abstract void onServiceReady();
    
}
