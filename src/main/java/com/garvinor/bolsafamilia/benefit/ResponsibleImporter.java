package com.garvinor.bolsafamilia.benefit;

import com.garvinor.bolsafamilia.R;
import com.garvinor.bolsafamilia.mvc.BeneficiaryBD;
import com.garvinor.bolsafamilia.mvc.BeneficiaryVO;
import com.garvinor.bolsafamilia.mvc.ResponsibleBD;
import com.garvinor.bolsafamilia.mvc.ResponsibleVO;

import core.AppContext;
import core.TaskFailure;
import core.g.StringUtils;
import core.mvc.ValueBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Reads responsibles from the programme's status service, by NIS, and stores them with their
 * beneficiaries and payment history.
 */
public class ResponsibleImporter
{
    private static final String notFound = "NIS não encontrado";
    private static final String unreachable = "Não foi possível consultar o serviço";
    private static final String notSaved = "Não foi possível salvar o responsável";

    /**
     * Imports and stores the responsible for the NIS typed (only its digits are sent). Failures
     * throw TaskFailure with a message for the user, or return null when silent.
     */
    public ResponsibleVO importResponsible(String nis, boolean silent)
    {
        try
        {
            // Reading and saving share one catch, so a failure in either is silenced the same way.
            return save(read(StringUtils.digitsOnly(nis)));
        }
        catch (TaskFailure failure)
        {
            // Only TaskFailure is silenced. Other runtime exceptions still reach the caller.
            if (silent) return null;
            throw failure;
        }
    }

    /**
     * Re-imports the stored responsible with that id; true when it succeeded.
     */
    public boolean syncResponsible(int id)
    {
        // id must name a stored responsible.
        ValueBase stored = new ResponsibleBD(new ResponsibleVO().set("id", id)).value();

        return importResponsible(stored.get("nis").toString(), true) != null;
    }

    /**
     * Re-imports every stored responsible and returns those whose status changed.
     */
    public ArrayList<ResponsibleVO> findChangedResponsibles()
    {
        ArrayList<ResponsibleVO> changed = new ArrayList<ResponsibleVO>();

        // A ResponsibleVO with no values matches every row.
        for (ValueBase stored : new ResponsibleBD(new ResponsibleVO()).findArray())
        {
            // Importing also saves, so stored is read before its row is overwritten and still
            // holds the old status.
            ResponsibleVO imported = importResponsible(stored.get("nis").toString(), true);

            // A failed import gives null and is left out rather than counted as changed. Statuses
            // are compared ignoring case.
            if (imported != null && ! imported.get("status").toString().equalsIgnoreCase(stored.get("status").toString()))
                changed.add(imported);
        }

        return changed;
    }

    /**
     * The service's page for the NIS; 404 means the service does not know it.
     */
    private String read(String nis)
    {
        try
        {
            // The NIS is appended straight to the configured service URL.
            HttpURLConnection connection = (HttpURLConnection)new URL(AppContext.context.getString(R.string.statusServiceUrl) + nis).openConnection();
            // A connect or read timeout raises an IOException and ends as the unreachable message.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);

            try
            {
                // Only a 404 means an unknown NIS. Every other status other than 200 is treated as
                // an unreachable service.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) throw new TaskFailure(notFound);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new TaskFailure(unreachable);

                StringBuilder page = new StringBuilder();
                // The page is always decoded as UTF-8, whatever the response declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

                for (String line = reader.readLine(); line != null; line = reader.readLine())
                    page.append(line).append("\n");

                return page.toString();
            }
            finally
            {
                // Runs on every path, including the TaskFailures thrown above.
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            // TaskFailure is not an IOException, so the not-found message above passes through
            // unchanged.
            throw new TaskFailure(unreachable);
        }
    }

    /**
     * Stores the responsible on the page, then its beneficiaries; returns it holding its id.
     */
    private ResponsibleVO save(String page)
    {
        // The responsible's own fields are read from its block only, because beneficiaries also
        // carry <name> and <status> tags.
        String head = StringUtils.substringBetween(page, "<responsible>", "</responsible>");
        String nis = StringUtils.substringBetween(head, "<nis>", "</nis>");
        StringBuilder history = new StringBuilder();

        // One line per payment, shaped "<month>//<value>". The lines are joined by "\n", with none
        // after the last.
        for (String payment : StringUtils.listBetween(page, "<payment>", "</payment>"))
        {
            if (history.length() > 0) history.append("\n");
            history.append(StringUtils.substringBetween(payment, "<month>", "</month>")).append("//").append(StringUtils.substringBetween(payment, "<value>", "</value>"));
        }

        ResponsibleVO responsibleVO = new ResponsibleVO()
            .set("nis", nis)
            .set("title", StringUtils.substringBetween(head, "<name>", "</name>"))
            .set("socialProgram", StringUtils.substringBetween(head, "<program>", "</program>"))
            .set("status", StringUtils.substringBetween(head, "<status>", "</status>"))
            .set("history", history.toString());

        // Only a new responsible starts its count at 0; the beneficiary inserts count it up.
        if (! new ResponsibleBD(new ResponsibleVO().set("nis", nis)).exists())
            responsibleVO.set("totalBeneficiary", 0);

        // Saving leaves the row's id in responsibleVO, whether it inserted or updated.
        if (! new ResponsibleBD(responsibleVO).save()) throw new TaskFailure(notSaved);

        // Beneficiaries are saved after the responsible, because they need its id. A failure here
        // throws after the earlier ones are already stored.
        for (String beneficiary : StringUtils.listBetween(page, "<beneficiary>", "</beneficiary>"))
        {
            BeneficiaryVO beneficiaryVO = new BeneficiaryVO()
                .set("responsibleId", responsibleVO.get("id"))
                .set("title", StringUtils.substringBetween(beneficiary, "<name>", "</name>"))
                .set("birthdate", StringUtils.substringBetween(beneficiary, "<birthdate>", "</birthdate>"))
                .set("status", StringUtils.substringBetween(beneficiary, "<status>", "</status>"))
                .set("city", StringUtils.substringBetween(beneficiary, "<city>", "</city>"))
                .set("state", StringUtils.substringBetween(beneficiary, "<state>", "</state>"));

            if (! new BeneficiaryBD(beneficiaryVO).save()) throw new TaskFailure(notSaved);
        }

        return responsibleVO;
    }
}
