-- Tables of the stand-ins in stubs/ (loaded after src/main/resources/schema.sql).

-- Helper A: log lines of job executions (fr.aquasys.utils.JobLogUtil)
CREATE TABLE IF NOT EXISTS job_logs (
    id serial PRIMARY KEY,
    jobexecutionid bigint,
    state varchar,
    message text,
    stationcode varchar,
    date timestamp
);

-- Helper A: contributors read by the referential service stand-in (fr.aquasys.standins.ReferentialService)
CREATE TABLE IF NOT EXISTS contributors (
    id integer PRIMARY KEY,
    name varchar
);

-- Helper B: data access stand-ins (fr.aquasys.daeau). piezometres is in the main schema.
-- Chronic measures by piezometer, data type (-1: water level) and date; valeur is the measure, ngf the level in NGF.
CREATE TABLE IF NOT EXISTS piezometres_mesures (
    codepiezometre integer NOT NULL,
    typedonnee integer NOT NULL DEFAULT -1,
    datemesure timestamp NOT NULL,
    valeur double precision,
    ngf double precision,
    statut integer,
    qualification integer,
    pointinitial integer,
    methode integer,
    repere integer,
    login varchar,
    PRIMARY KEY (codepiezometre, typedonnee, datemesure)
);

-- Raw measures of the level (typedonnee is always -1).
CREATE TABLE IF NOT EXISTS piezometres_mesures_brutes (LIKE piezometres_mesures INCLUDING DEFAULTS INCLUDING CONSTRAINTS INCLUDING INDEXES);

-- Max measures by piezometer code. Sample measures go to piezometre_prelevement_<code>, created on first write.
CREATE TABLE IF NOT EXISTS piezometres_mesures_max (
    codebss varchar NOT NULL,
    datemesure timestamp NOT NULL,
    valeur double precision,
    PRIMARY KEY (codebss, datemesure)
);

CREATE TABLE IF NOT EXISTS piezometres_types_donnees (
    id integer PRIMARY KEY,
    nom varchar,
    unite varchar
);
INSERT INTO piezometres_types_donnees (id, nom, unite) VALUES (-1, 'Niveau', 'm') ON CONFLICT (id) DO NOTHING;

-- Thresholds by upper-cased station code and station type; seuildepassement '1' marks an overrun threshold.
CREATE TABLE IF NOT EXISTS seuils_stations (
    id serial PRIMARY KEY,
    codestation varchar NOT NULL,
    typestation varchar NOT NULL,
    nom varchar,
    valeur double precision NOT NULL,
    couleur varchar,
    seuildepassement varchar
);

-- Links between stations (types as numbers: 1 piezometer, 5 production unit, 6 distribution unit, 7 installation).
CREATE TABLE IF NOT EXISTS liens_stations (
    typestation integer NOT NULL,
    codestation varchar NOT NULL,
    typestationliee integer NOT NULL,
    codestationliee varchar NOT NULL
);

-- Landmarks, altimetry systems and measure methods of stations, each valid from datedebut to datefin (null: still valid).
CREATE TABLE IF NOT EXISTS reperes_stations (
    id serial PRIMARY KEY,
    typestation varchar NOT NULL,
    codestation integer NOT NULL,
    altitude double precision,
    datedebut timestamp NOT NULL,
    datefin timestamp
);

CREATE TABLE IF NOT EXISTS systemes_altimetriques_stations (
    typestation varchar NOT NULL,
    codestation integer NOT NULL,
    systeme integer,
    altitude double precision,
    datedebut timestamp NOT NULL,
    datefin timestamp
);

CREATE TABLE IF NOT EXISTS methodes_mesure_stations (
    typestation varchar NOT NULL,
    codestation integer NOT NULL,
    methode integer NOT NULL,
    datedebut timestamp NOT NULL,
    datefin timestamp
);

CREATE TABLE IF NOT EXISTS unites_production (id integer PRIMARY KEY, code varchar NOT NULL);
CREATE TABLE IF NOT EXISTS unites_distribution (id integer PRIMARY KEY, code varchar NOT NULL);
CREATE TABLE IF NOT EXISTS installations (id integer PRIMARY KEY, code varchar);

-- Users and the stations they may see; an administrator sees all.
CREATE TABLE IF NOT EXISTS utilisateurs (
    login varchar PRIMARY KEY,
    administrateur boolean NOT NULL DEFAULT false
);

CREATE TABLE IF NOT EXISTS utilisateurs_stations (
    login varchar NOT NULL,
    typestation varchar NOT NULL,
    codestation integer NOT NULL,
    PRIMARY KEY (login, typestation, codestation)
);

CREATE TABLE IF NOT EXISTS parametres_sieau (
    parametre varchar PRIMARY KEY,
    valeur varchar
);

-- Calculated indicators (1 IPS, 2 threshold, 3 map situation); idtype and datecreation: map situation and launch.
CREATE TABLE IF NOT EXISTS indicateurs_calcules (
    id serial PRIMARY KEY,
    codestation integer NOT NULL,
    idindicateur integer NOT NULL,
    typestation varchar NOT NULL,
    dateindicateur timestamp NOT NULL,
    valeur double precision,
    classe varchar,
    tendance integer,
    idtype integer,
    datecreation timestamp,
    nomseuil varchar,
    valeurseuil double precision
);

-- Map situations and the piezometers they show; datecreation is the creation date of the last launch's results.
CREATE TABLE IF NOT EXISTS situations_carte (
    id serial PRIMARY KEY,
    nom varchar NOT NULL,
    datesituation timestamp NOT NULL,
    datecreation timestamp
);

CREATE TABLE IF NOT EXISTS situations_carte_stations (
    idsituation integer NOT NULL REFERENCES situations_carte (id) ON DELETE CASCADE,
    codepiezometre integer NOT NULL,
    PRIMARY KEY (idsituation, codepiezometre)
);
