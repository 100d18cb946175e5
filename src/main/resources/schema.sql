-- Tables of the service's own SQL (the stand-ins' tables are in stubs/schema.sql).

-- Campaign dates are 'DD/MM/YYYY' text and some queries CAST them to date, which follows the DateStyle order.
-- The JDBC driver asks for DateStyle ISO, so the application sets the order in its URL (options=-c datestyle=ISO,DMY);
-- this line gives psql sessions the same order.
DO $$ BEGIN EXECUTE format('ALTER DATABASE %I SET datestyle = ''ISO, DMY''', current_database()); END $$;

CREATE TABLE IF NOT EXISTS piezometres (
    codepiezometre integer PRIMARY KEY,
    codebss varchar,
    nom varchar,
    nbtournees integer,
    datefermeture timestamp,
    codebss_ancien varchar
);

CREATE TABLE IF NOT EXISTS campagnes (
    codecampagne integer PRIMARY KEY,
    typedemande varchar,
    contextecodification varchar,
    libelle varchar,
    datedebutapplication varchar,
    datefinapplication varchar,
    referencemarche varchar,
    commentaire varchar,
    codeintervenant integer,
    nomcontact varchar,
    codeprestataire integer,
    codepayeur integer,
    codesupport integer,
    codelisteparametres integer,
    typecampagne integer,
    bancarisationautorise boolean,
    codecontact integer,
    loginmaj varchar,
    statut integer,
    datemaj timestamp,
    codegestionnaire integer
);

CREATE TABLE IF NOT EXISTS campagnes_sites (
    codecampagne integer,
    codesite integer,
    loginmaj varchar,
    datemaj timestamp,
    PRIMARY KEY (codecampagne, codesite)
);

-- champ 'EVENEMENTS': code = campagnes.typedemande, mnemonique = evenements.type
CREATE TABLE IF NOT EXISTS codes_sandre (
    champ varchar,
    code integer,
    nom varchar,
    mnemonique varchar,
    PRIMARY KEY (champ, code)
);

CREATE TABLE IF NOT EXISTS evenements (
    codepiezometre integer,
    numero integer,
    dateevenement timestamp,
    volt double precision,
    ns double precision,
    nc double precision,
    commentaires varchar,
    chgtpiles varchar,
    graphique varchar,
    exportbanque varchar,
    type varchar,
    probleme integer,
    solution integer,
    heureevenement timestamp,
    razstation varchar,
    valeurcalee double precision,
    temperaturesonde double precision,
    temperaturecentrale double precision,
    codecontact integer,
    datecloture timestamp,
    codecampagne integer,
    datemaj timestamp,
    loginmaj varchar,
    datedebut timestamp,
    datefin timestamp,
    params varchar,
    downloaddata boolean,
    majalimtransmission boolean,
    testtransmission boolean,
    majrecalibration boolean,
    majalimentationcapteur boolean,
    dateremplacementpiletransmission timestamp,
    voltcapteur double precision,
    dateremplacementpilecapteur timestamp,
    dessicantremplace boolean,
    jointstorriquesremplaces boolean,
    majfirmware boolean,
    PRIMARY KEY (codepiezometre, numero)
);

CREATE TABLE IF NOT EXISTS lien_piezo_intervenants (
    codepiezometre integer,
    codeintervenant integer,
    referenceinterne varchar
);

CREATE TABLE IF NOT EXISTS lien_piezo_reseaux (
    codepiezometre integer,
    codereseau integer,
    datedebut timestamp,
    datefin timestamp
);

CREATE TABLE IF NOT EXISTS piezometres_echelles (
    codebss varchar,
    min_annee double precision,
    max_annee double precision,
    iterations_annee double precision,
    grillex_annee boolean,
    grilley_annee boolean,
    type varchar,
    afficherdata boolean
);

CREATE TABLE IF NOT EXISTS evt_diagnostic_piezo (
    codediagnostic integer PRIMARY KEY,
    description varchar,
    actif varchar
);

CREATE TABLE IF NOT EXISTS evt_lien_diag_materiel_piezo (
    codediagnostic integer,
    codetypemateriel integer
);

CREATE TABLE IF NOT EXISTS evt_lien_diag_typeevt_piezo (
    codediagnostic integer,
    codetypeevt varchar
);

CREATE TABLE IF NOT EXISTS evt_solutions (
    codesolution integer PRIMARY KEY,
    description varchar,
    actif varchar,
    datemaj timestamp,
    loginmaj varchar,
    changementmateriel varchar,
    degradation varchar,
    datefin timestamp,
    regledegestion varchar
);

CREATE TABLE IF NOT EXISTS evt_problemes_solutions (
    codeprobleme integer,
    codesolution integer
);

CREATE TABLE IF NOT EXISTS evt_interventions (
    codepiezometre integer,
    numero integer,
    idintervention integer PRIMARY KEY,
    codediagnostic integer,
    codesolution integer,
    valeur varchar,
    idmateriel integer
);

-- Situations of the materiels at a station: an event of the station may close a situation (datefinsituation) or open one (codeevenement).
CREATE TABLE IF NOT EXISTS mat_centrales_situations (idmateriel integer, codeevenement integer, datefinsituation timestamp, idstation integer);
CREATE TABLE IF NOT EXISTS mat_batteries_situations (idmateriel integer, codeevenement integer, datefinsituation timestamp, idstation integer);
CREATE TABLE IF NOT EXISTS mat_capteurs_situations (idmateriel integer, codeevenement integer, datefinsituation timestamp, idstation integer);
CREATE TABLE IF NOT EXISTS mat_telecom_situations (idmateriel integer, codeevenement integer, datefinsituation timestamp, idstation integer);
CREATE TABLE IF NOT EXISTS mat_sim_situations (idmateriel integer, codeevenement integer, datefinsituation timestamp, idstation integer);
CREATE TABLE IF NOT EXISTS mat_equipements_situations (idmateriel integer, codeevenement integer, datefinsituation timestamp, idstation integer);
CREATE TABLE IF NOT EXISTS mat_divers_situations (idmateriel integer, codeevenement integer, datefinsituation timestamp, idstation integer);
