/*
 * Gives screens access to automation rules by delegating each call to one AutomationRepository
 * created from the Application. Rules for an area are read as LiveData, while a chosen subset
 * comes back as a plain list. Inserts, updates, deletes and syncs return nothing, so callers get
 * no result or completion signal from this class.
 */
package com.galrelia.smarthome.service.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.automation.AutomationRepository;
import com.galrelia.smarthome.service.model.automation.RuleModel;

import java.util.List;

public class AutoViewModel extends AndroidViewModel {
    private AutomationRepository mAutoRepository;

    public AutoViewModel(@NonNull Application application) {
        super(application);
        mAutoRepository = new AutomationRepository(application);
    }

    public LiveData<List<RuleModel>> getAllAutos(String areaToken) {
        return mAutoRepository.getAllAutos(areaToken);
    }

    /**
     * Picks rules by a token and a list of device tokens; the result is a plain List, available
     * when the call returns.
     */
    public List<RuleModel> getAutosChosen(String token, List<String> devicesToken) {
        return mAutoRepository.getAutoChosen(token, devicesToken);
    }

    public void insertAuto(RuleModel auto) {
        mAutoRepository.insertAuto(auto);
    }

    public void updateAuto(RuleModel auto) {
        mAutoRepository.updateAuto(auto);
    }

    public void insertAutos(List<RuleModel> autos) {
        mAutoRepository.insertAutos(autos);
    }

    public void deleteAuto(RuleModel auto) {
        mAutoRepository.deleteAuto(auto);
    }

    public void deleteAll() {
        mAutoRepository.deleteAll();
    }

    public void deleteAllDB() {
        mAutoRepository.deleteAllDB();
    }

    /**
     * Hands the whole new list to the repository's syncDataAutos.
     */
    public void syncData(List<RuleModel> newData) {
        mAutoRepository.syncDataAutos(newData);
    }
}
