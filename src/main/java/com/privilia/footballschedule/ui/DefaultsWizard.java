/*
 * Lets the user pick a favorite team from a single-choice list and saves that choice in the app's
 * default shared preferences. onCreate fills three parallel arrays and shows the combined labels.
 * Each row tap copies the matching name and abbreviation into two fields. Save writes those fields
 * under two preference keys and closes, while Cancel closes without writing. The two color helpers
 * map a team abbreviation, in any letter case, to a primary or secondary color resource, with
 * white and black as their fallbacks.
 */
package com.privilia.footballschedule.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.privilia.footballschedule.R;

public class DefaultsWizard extends ListActivity {
    /**
     * Set by the list's click listener from the tapped row; stays null until a row is tapped, and
     * is written as it stands when Save is pressed.
     */
    String mFavTeamName;
    String mFavTeamAbbreviation;
    TextView wizardText;
    View wizardList;
    View wizardSummaryButtons;
    /**
     * Static, so every instance shares these; each onCreate rebinds both to the default
     * preferences of the activity being created.
     */
    protected static SharedPreferences prefs;
    protected static SharedPreferences.Editor prefsEditor;
    private String[] teams = new String[34];
    private String[] abbreviations = new String[34];
    private String[] both = new String[34];
    Button cancel;
    Button save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.defaults_wizard);

        // teams, abbreviations and both must stay aligned index for index: the list shows both,
        // and a tap at position p reads teams[p] and abbreviations[p], so adding or reordering a
        // team means editing all three at the same spot.
        teams = new String[]{"None", "Arizona", "Atlanta", "Baltimore", "Buffalo", "Carolina", "Chicago", "Cincinnati", "Cleveland", "Dallas", "Denver", "Detroit", "Green Bay", "Houston", "Indianapolis", "Jacksonville", "Kansas City", "Miami", "Minnesota", "New England", "New Orleans", "New York", "New York", "Oakland", "Philadelphia", "Pittsburgh", "San Diego", "Seattle", "San Francisco", "St. Louis", "Tampa Bay", "Tennessee", "Washington"};
        // Two rows share the name New York (positions 21 and 22), so only the abbreviation, NYG or
        // NYJ, tells them apart in the saved preferences.
        abbreviations = new String[]{"", "ARI", "ATL", "BAL", "BUF", "CAR", "CHI", "CIN", "CLE", "DAL", "DEN", "DET", "GB", "HOU", "IND", "JAX", "KC", "MIA", "MIN", "NE", "NO", "NYG", "NYJ", "OAK", "PHI", "PIT", "SD", "SEA", "SF", "STL", "TB", "TEN", "WAS"};
        both = new String[]{"None", "Arizona - ARI", "Atlanta - ATL", "Baltimore - BAL", "Buffalo - BUF", "Carolina - CAR", "Chicago - CHI", "Cincinnati - CIN", "Cleveland - CLE", "Dallas - DAL", "Denver - DEN", "Detroit - DET", "Green Bay - GB", "Houston - HOU", "Indianapolis - IND", "Jacksonville - JAX", "Kansas City - KC", "Miami - MIA", "Minnesota - MIN", "New England - NE", "New Orleans - NO", "New York - NYG", "New York - NYJ", "Oakland - OAK", "Philadelphia - PHI", "Pittsburgh - PIT", "San Diego - SD", "Seattle - SEA", "San Francisco - SF", "St. Louis - STL", "Tampa Bay - TB", "Tennessee - TEN", "Washington - WAS"};

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // One editor is taken here and reused by the Save handler; its edits reach storage only
        // when commit() runs.
        prefsEditor = prefs.edit();

        wizardText = (TextView) findViewById(R.id.wizard_text);
        wizardList = findViewById(R.id.wizard_list);
        wizardSummaryButtons = findViewById(R.id.wizard_summary_buttons);
        cancel = (Button) findViewById(R.id.cancel);
        save = (Button) findViewById(R.id.save);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Returns without touching preferences, so any row the user tapped is discarded.
                finish();

            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If no row was tapped, both fields are still null, and putString with a null
                // value removes the key, so Save then clears any earlier favorite.
                prefsEditor.putString("preference_favorite_team_name", mFavTeamName);
                prefsEditor.putString("preference_favorite_team_abbreviation", mFavTeamAbbreviation);
                // commit() writes synchronously, so the values are stored before finish() is
                // called below.
                prefsEditor.commit();

                // RESULT_CANCELED is also the default when cancel just calls finish(), so the code
                // alone does not tell save from cancel.
                DefaultsWizard.this.setResult(RESULT_CANCELED);
                DefaultsWizard.this.finish();            }
        });

        // The single-choice row layout draws a radio button on each row; with CHOICE_MODE_SINGLE
        // set next, the list keeps only the last tapped row checked.
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, android.R.id.text1, both));
        ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // This listener is the only place the two favorite fields change; the list's checked state
        // itself is never read back.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Example: tapping "Green Bay - GB" at position 12 sets the name to Green Bay and
                // the abbreviation to GB.
                mFavTeamName = DefaultsWizard.this.teams[position];
                mFavTeamAbbreviation = DefaultsWizard.this.abbreviations[position];

            }
        });


    }

    /**
     * Compares the lowercased abbreviation with each team's key in turn and loads that team's
     * primary color through the given context's resources. Example: "NYJ" becomes "nyj" and yields
     * R.color.nyj_primary, while an unknown or empty code falls through to white. A null team
     * throws NullPointerException at toLowerCase.
     */
    private int getTeamColor(Context context, String team) {

        // Lowercasing lets the upper-case codes from the abbreviations array match the lower-case
        // keys below.
        team = team.toLowerCase();
        int team_image;
        if (team.equals("bal"))
            team_image = context.getResources().getColor(R.color.bal_primary);
        else if (team.equals("cin"))
            team_image = context.getResources().getColor(R.color.cin_primary);
        else if (team.equals("cle"))
            team_image = context.getResources().getColor(R.color.cle_primary);
        else if (team.equals("pit"))
            team_image = context.getResources().getColor(R.color.pit_primary);
        else if (team.equals("hou"))
            team_image = context.getResources().getColor(R.color.hou_primary);
        else if (team.equals("ind"))
            team_image = context.getResources().getColor(R.color.ind_primary);
        else if (team.equals("jax"))
            team_image = context.getResources().getColor(R.color.jax_primary);
        else if (team.equals("ten"))
            team_image = context.getResources().getColor(R.color.ten_primary);
        else if (team.equals("buf"))
            team_image = context.getResources().getColor(R.color.buf_primary);
        else if (team.equals("mia"))
            team_image = context.getResources().getColor(R.color.mia_primary);
        else if (team.equals("ne"))
            team_image = context.getResources().getColor(R.color.ne_primary);
        else if (team.equals("nyj"))
            team_image = context.getResources().getColor(R.color.nyj_primary);
        else if (team.equals("den"))
            team_image = context.getResources().getColor(R.color.den_primary);
        else if (team.equals("kc"))
            team_image = context.getResources().getColor(R.color.kc_primary);
        else if (team.equals("oak"))
            team_image = context.getResources().getColor(R.color.oak_primary);
        else if (team.equals("sd"))
            team_image = context.getResources().getColor(R.color.sd_primary);
        else if (team.equals("chi"))
            team_image = context.getResources().getColor(R.color.chi_primary);
        else if (team.equals("det"))
            team_image = context.getResources().getColor(R.color.det_primary);
        else if (team.equals("gb"))
            team_image = context.getResources().getColor(R.color.gb_primary);
        else if (team.equals("min"))
            team_image = context.getResources().getColor(R.color.min_primary);
        else if (team.equals("atl"))
            team_image = context.getResources().getColor(R.color.atl_primary);
        else if (team.equals("car"))
            team_image = context.getResources().getColor(R.color.car_primary);
        else if (team.equals("no"))
            team_image = context.getResources().getColor(R.color.no_primary);
        else if (team.equals("tb"))
            team_image = context.getResources().getColor(R.color.tb_primary);
        else if (team.equals("dal"))
            team_image = context.getResources().getColor(R.color.dal_primary);
        else if (team.equals("nyg"))
            team_image = context.getResources().getColor(R.color.nyg_primary);
        else if (team.equals("phi"))
            team_image = context.getResources().getColor(R.color.phi_primary);
        else if (team.equals("was"))
            team_image = context.getResources().getColor(R.color.was_primary);
        else if (team.equals("ari"))
            team_image = context.getResources().getColor(R.color.ari_primary);
        else if (team.equals("sf"))
            team_image = context.getResources().getColor(R.color.sf_primary);
        else if (team.equals("sea"))
            team_image = context.getResources().getColor(R.color.sea_primary);
        else if (team.equals("stl"))
            team_image = context.getResources().getColor(R.color.stl_primary);
        else team_image = context.getResources().getColor(android.R.color.white);

        return team_image;
    }

    /**
     * Same lookup as getTeamColor over the same 32 keys, but returns the secondary color resource
     * and falls back to black, so an unmatched code gets black here and white from getTeamColor.
     */
    private int getTeamTextColor(Context context, String team) {

        team = team.toLowerCase();
        int team_image;
        if (team.equals("bal"))
            team_image = context.getResources().getColor(R.color.bal_secondary);
        else if (team.equals("cin"))
            team_image = context.getResources().getColor(R.color.cin_secondary);
        else if (team.equals("cle"))
            team_image = context.getResources().getColor(R.color.cle_secondary);
        else if (team.equals("pit"))
            team_image = context.getResources().getColor(R.color.pit_secondary);
        else if (team.equals("hou"))
            team_image = context.getResources().getColor(R.color.hou_secondary);
        else if (team.equals("ind"))
            team_image = context.getResources().getColor(R.color.ind_secondary);
        else if (team.equals("jax"))
            team_image = context.getResources().getColor(R.color.jax_secondary);
        else if (team.equals("ten"))
            team_image = context.getResources().getColor(R.color.ten_secondary);
        else if (team.equals("buf"))
            team_image = context.getResources().getColor(R.color.buf_secondary);
        else if (team.equals("mia"))
            team_image = context.getResources().getColor(R.color.mia_secondary);
        else if (team.equals("ne"))
            team_image = context.getResources().getColor(R.color.ne_secondary);
        else if (team.equals("nyj"))
            team_image = context.getResources().getColor(R.color.nyj_secondary);
        else if (team.equals("den"))
            team_image = context.getResources().getColor(R.color.den_secondary);
        else if (team.equals("kc"))
            team_image = context.getResources().getColor(R.color.kc_secondary);
        else if (team.equals("oak"))
            team_image = context.getResources().getColor(R.color.oak_secondary);
        else if (team.equals("sd"))
            team_image = context.getResources().getColor(R.color.sd_secondary);
        else if (team.equals("chi"))
            team_image = context.getResources().getColor(R.color.chi_secondary);
        else if (team.equals("det"))
            team_image = context.getResources().getColor(R.color.det_secondary);
        else if (team.equals("gb"))
            team_image = context.getResources().getColor(R.color.gb_secondary);
        else if (team.equals("min"))
            team_image = context.getResources().getColor(R.color.min_secondary);
        else if (team.equals("atl"))
            team_image = context.getResources().getColor(R.color.atl_secondary);
        else if (team.equals("car"))
            team_image = context.getResources().getColor(R.color.car_secondary);
        else if (team.equals("no"))
            team_image = context.getResources().getColor(R.color.no_secondary);
        else if (team.equals("tb"))
            team_image = context.getResources().getColor(R.color.tb_secondary);
        else if (team.equals("dal"))
            team_image = context.getResources().getColor(R.color.dal_secondary);
        else if (team.equals("nyg"))
            team_image = context.getResources().getColor(R.color.nyg_secondary);
        else if (team.equals("phi"))
            team_image = context.getResources().getColor(R.color.phi_secondary);
        else if (team.equals("was"))
            team_image = context.getResources().getColor(R.color.was_secondary);
        else if (team.equals("ari"))
            team_image = context.getResources().getColor(R.color.ari_secondary);
        else if (team.equals("sf"))
            team_image = context.getResources().getColor(R.color.sf_secondary);
        else if (team.equals("sea"))
            team_image = context.getResources().getColor(R.color.sea_secondary);
        else if (team.equals("stl"))
            team_image = context.getResources().getColor(R.color.stl_secondary);
        else team_image = context.getResources().getColor(android.R.color.black);

        return team_image;
    }

}
